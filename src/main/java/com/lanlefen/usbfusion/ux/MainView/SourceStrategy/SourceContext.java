/*
 * Pairs a display-mode number with the strategy that serves it, and findStrategy scans a list of
 * such pairs to pick the strategy for a mode.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.lanlefen.usbfusion.core.composer.GLSurfacePreview;
import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 将显示模式与对应的策略关联
 */
public class SourceContext {
    private int type;

    private SourceStrategy deal;

    public SourceStrategy getDeal() {
        return deal;
    }

    //type表示显示模式(位置)
    public SourceContext(int type, SourceStrategy deal) {
        this.type = type;
        this.deal = deal;
    }

    private LinkedHashMap<GLSurfaceView,SourceSession> mGLSurfaceSession = new LinkedHashMap<>();

    /**
     * Exact integer match against the mode given to the constructor.
     */
    public boolean options(int type) {
        return this.type == type;
    }

    /**
     * Returns the strategy of the first context whose mode equals type, so an earlier entry wins
     * over a later duplicate. Returns null when no entry matches.
     */
    public static SourceStrategy findStrategy(List<SourceContext> list, int type) {
        for (SourceContext context : list) {
            if (context.options(type)) {
                return context.getDeal();
            }
        }
        return null;
    }

    private static class SourceSession {
        public SceneProtocol.SceneInfo sceneInfo;
        public boolean mixerStarted;
        public boolean animationEnd = true;
        public GLSurfacePreview glSurfacePreview;
        public boolean surfaceCreated;
        public SurfaceTexture surfaceTexture;
    }
}
