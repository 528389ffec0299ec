package com.lanlefen.usbfusion.utils;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: once the view exists, initView, initData and initEvent run in that
 * order.
 */
public abstract class BaseFragment extends Fragment {

    public abstract void initView();

    public abstract void initData();

    public abstract void initEvent();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();
        initEvent();
    }
}
