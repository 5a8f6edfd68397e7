package com.yalantis.taurus;

public final class R {

  public static final class color {
      public static final int sky_background = 2131689794;
  }

  public static final class drawable {
      public static final int airplane = 2130837589;
      public static final int clouds_center = 2130837612;
      public static final int clouds_left = 2130837613;
      public static final int clouds_right = 2130837614;
  }
}
