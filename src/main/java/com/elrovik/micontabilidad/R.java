package com.elrovik.micontabilidad;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_neon_background = 0x7f060036;
    public static int launcher_rosa_background = 0x7f060037;

    private color() {}
  }

  public static final class drawable {
    public static int launcher_neon_foreground = 0x7f080066;
    public static int launcher_rosa_foreground = 0x7f080067;
    public static int welcome_illustration = 0x7f080077;
    public static int welcome_personal = 0x7f080078;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher_neon = 0x7f0d0000;
    public static int ic_launcher_rosa = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_MiContabilidad = 0x7f0f010e;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f110000;

    private xml() {}
  }
}
