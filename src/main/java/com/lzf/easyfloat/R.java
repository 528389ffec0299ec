package com.lzf.easyfloat;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static final int arcWidth = 2130968622;

        public static final int circleColor = 2130968670;

        public static final int dotAngle = 2130968744;

        public static final int dotSize = 2130968745;

        public static final int durationTime = 2130968763;

        public static final int inRangeColor = 2130968833;

        public static final int loadingColor = 2130968922;

        public static final int normalColor = 2130968956;

        public static final int progressBgColor = 2130968988;

        public static final int progressColor = 2130968989;

        public static final int progressText = 2130968990;

        public static final int progressTextColor = 2130968991;

        public static final int progressTextSize = 2130968992;

        public static final int progressWidth = 2130968993;

        public static final int radius = 2130968997;

        public static final int shapeType = 2130969082;

        public static final int zoomSize = 2130969195;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int add_normal = 2131230815;

        public static final int add_selected = 2131230828;

        public static final int icon_delete_normal = 2131231352;

        public static final int icon_delete_selected = 2131231353;
    }

    public static final class id {

        private id() {
        }

        public static final int circle = 2131296389;

        public static final int iv_add = 2131296588;

        public static final int iv_delete = 2131296590;

        public static final int oval = 2131296759;

        public static final int rect = 2131296814;

        public static final int tv_add = 2131296999;

        public static final int tv_delete = 2131297000;
    }

    public static final class layout {

        private layout() {
        }

        public static final int default_add_layout = 2131492915;

        public static final int default_close_layout = 2131492916;
    }

    public static final class string {

        private string() {
        }

        public static final int add_floating_window = 2131623963;

        public static final int app_name = 2131624014;

        public static final int delete_floating_window = 2131624043;
    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] CircleLoadingView = {
                2130968622, 2130968744, 2130968745, 2130968763, 2130968922
        };

        public static final int CircleLoadingView_arcWidth = 0;

        public static final int CircleLoadingView_dotAngle = 1;

        public static final int CircleLoadingView_dotSize = 2;

        public static final int CircleLoadingView_durationTime = 3;

        public static final int CircleLoadingView_loadingColor = 4;

        public static final int[] DefaultCloseView = {
                2130968833, 2130968956, 2130969082, 2130969195
        };

        public static final int DefaultCloseView_inRangeColor = 0;

        public static final int DefaultCloseView_normalColor = 1;

        public static final int DefaultCloseView_shapeType = 2;

        public static final int DefaultCloseView_zoomSize = 3;

        public static final int[] TasksCompletedView = {
                2130968670, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968997
        };

        public static final int TasksCompletedView_circleColor = 0;

        public static final int TasksCompletedView_progressBgColor = 1;

        public static final int TasksCompletedView_progressColor = 2;

        public static final int TasksCompletedView_progressText = 3;

        public static final int TasksCompletedView_progressTextColor = 4;

        public static final int TasksCompletedView_progressTextSize = 5;

        public static final int TasksCompletedView_progressWidth = 6;

        public static final int TasksCompletedView_radius = 7;
    }
}
