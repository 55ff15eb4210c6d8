package com.google.android.gms.maps;

public final class R {

    public static final class attr {
        public static final int ambientEnabled = 2130903093;
        public static final int cameraBearing = 2130903183;
        public static final int cameraMaxZoomPreference = 2130903184;
        public static final int cameraMinZoomPreference = 2130903185;
        public static final int cameraTargetLat = 2130903186;
        public static final int cameraTargetLng = 2130903187;
        public static final int cameraTilt = 2130903188;
        public static final int cameraZoom = 2130903189;
        public static final int latLngBoundsNorthEastLatitude = 2130903607;
        public static final int latLngBoundsNorthEastLongitude = 2130903608;
        public static final int latLngBoundsSouthWestLatitude = 2130903609;
        public static final int latLngBoundsSouthWestLongitude = 2130903610;
        public static final int liteMode = 2130903705;
        public static final int mapType = 2130903709;
        public static final int uiCompass = 2130904173;
        public static final int uiMapToolbar = 2130904174;
        public static final int uiRotateGestures = 2130904175;
        public static final int uiScrollGestures = 2130904176;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130904177;
        public static final int uiTiltGestures = 2130904178;
        public static final int uiZoomControls = 2130904179;
        public static final int uiZoomGestures = 2130904180;
        public static final int useViewLifecycle = 2130904185;
        public static final int zOrderOnTop = 2130904215;

        private attr() {
        }
    }

    public static final class id {
        public static final int hybrid = 2131296635;
        public static final int none = 2131296810;
        public static final int normal = 2131296811;
        public static final int satellite = 2131296903;
        public static final int terrain = 2131297002;

        private id() {
        }
    }

    public static final class styleable {
        public static final int[] MapAttrs;
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;

        static {
            int[] iArr = {2130903093, 2130903183, 2130903184, 2130903185, 2130903186, 2130903187, 2130903188, 2130903189, 2130903607, 2130903608, 2130903609, 2130903610, 2130903705, 2130903709, 2130904173, 2130904174, 2130904175, 2130904176, 2130904177, 2130904178, 2130904179, 2130904180, 2130904185, 2130904215};
            MapAttrs = iArr;
        }

        private styleable() {
        }
    }

    private R() {
    }
}
