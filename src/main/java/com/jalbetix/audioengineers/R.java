package com.jalbetix.audioengineers;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_green = 0x7f020002;

    public static int brand_ink = 0x7f020003;

    public static int brand_surface = 0x7f020004;

    public static int brand_white = 0x7f020005;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_chat_attach = 0x7f04001c;

    public static int ic_chat_audio = 0x7f04001d;

    public static int ic_chat_camera = 0x7f04001e;

    public static int ic_chat_close = 0x7f04001f;

    public static int ic_chat_download = 0x7f040020;

    public static int ic_chat_file = 0x7f040021;

    public static int ic_chat_image = 0x7f040022;

    public static int ic_chat_mic = 0x7f040023;

    public static int ic_chat_play = 0x7f040024;

    public static int ic_chat_send = 0x7f040025;

    public static int ic_nav_chats = 0x7f040026;

    public static int ic_nav_engineers = 0x7f040027;

    public static int ic_nav_events = 0x7f040028;

    public static int ic_nav_notifications = 0x7f040029;

    public static int ic_nav_profile = 0x7f04002a;

    public static int ic_nav_training = 0x7f04002b;

    public static int splash_logo = 0x7f04003c;

    public static int tscg_audio_engineering_logo = 0x7f04003d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 0x7f0a0026;

    public static int google_api_key = 0x7f0a0027;

    public static int google_app_id = 0x7f0a0028;

    public static int google_crash_reporting_api_key = 0x7f0a0029;

    public static int google_storage_bucket = 0x7f0a002a;

    public static int project_id = 0x7f0a0068;
  }

  public static final class style {
    private style() {}

    public static int Theme_TSCGAudioEngineers = 0x7f0b000c;

    public static int Theme_TSCGAudioEngineers_Splash = 0x7f0b000d;
  }
}
