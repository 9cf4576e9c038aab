package com.belrimex.yourcity;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2130837504;
		public static final int thumbnail = 2130837505;
	}

	public static final class string {
		public static final int description = 2130968576;
		public static final int cameraModeStationaryTitle = 2130968577;
		public static final int cameraModeCircleTitle = 2130968578;
		public static final int cameraModeStreetTitle = 2130968579;
		public static final int imageDirectorySummary = 2130968580;
		public static final int resetCitySummary = 2130968581;
		public static final int resetCitySummary2 = 2130968583;
		public static final int imageDirectoryTitle = 2130968582;
		public static final int logoTextTitle = 2130968585;
		public static final int cameraSpeedTitle = 2130968584;
		public static final int shamusYoungSummary = 2130968586;
		public static final int cameraTitle = 2130968587;
		public static final int graphicsTitle = 2130968588;
		public static final int appName = 2130968589;
		public static final int resetCityTitle = 2130968590;
		public static final int badlogicGamesSummary = 2130968591;
		public static final int cameraSpeedSummary = 2130968592;
		public static final int inhauseGamesSummary = 2130968593;
		public static final int logoTextSummary = 2130968594;
		public static final int displayTextSummary = 2130968595;
		public static final int displayTextTitle = 2130968596;
		public static final int cityTitle = 2130968597;
		public static final int resetNoteSummary = 2130968598;
		public static final int resetNoteTitle = 2130968599;
		public static final int randomLogoTextTitle = 2130968600;
		public static final int randomLogoTextSummary = 2130968601;
		public static final int timeFormat24Title = 2130968602;
		public static final int timeFormat24Summary = 2130968603;
		public static final int aboutYourCitySummary = 2130968604;
		public static final int aboutCat = 2130968605;
		public static final int resetCat = 2130968606;
		public static final int textDisplaysCat = 2130968607;
		public static final int creditsTitle = 2130968608;
		public static final int billboardsCat = 2130968609;
		public static final int cameraModesCat = 2130968610;
		public static final int buildingsCat = 2130968611;
		public static final int settingsCat = 2130968612;
		public static final int viewDstSummary = 2130968613;
		public static final int viewDstTitle = 2130968614;
		public static final int fovTitle = 2130968615;
		public static final int fovSummary = 2130968616;
		public static final int trilinearTitle = 2130968617;
		public static final int trilinearSummary = 2130968618;
		public static final int fullVerTitle = 2130968619;
		public static final int fullVerSummary = 2130968620;
		public static final int fullVerDialog = 2130968621;
		public static final int billboardFreqSummary = 2130968622;
		public static final int billboardFreqTitle = 2130968623;
		public static final int textDisplayFreqTitle = 2130968624;
		public static final int textDisplayFreqSummary = 2130968625;
		public static final int bloomTitle = 2130968626;
		public static final int bloomSummary = 2130968627;
	}

	public static final class xml {
		public static final int settingsfree;
		public static final int yourcity = 2130903043;
		public static final int yourcitydaydream = 2130903044;
		public static final int settingsfull;
		public static final int settingscommon;

		static {
			settingsfree = 2130903041;
			settingsfull = 2130903042;
			settingscommon = 2130903040;
		}
	}
}
