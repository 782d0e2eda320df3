package com.meldato.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class color {
    public static final int ic_launcher_bg = 0x7f030016;
    private color() {}
  }

  public static final class drawable {
    public static final int dp_ana = 0x7f050014;
    public static final int dp_carlos = 0x7f050015;
    public static final int dp_lucia = 0x7f050016;
    public static final int dp_pedro = 0x7f050017;
    public static final int ic_stat_notify = 0x7f050071;
    public static final int logo_messenger = 0x7f050072;
    public static final int logo_murmur = 0x7f050073;
    private drawable() {}
  }

  public static final class font {
    public static final int nunito_bold = 0x7f060000;
    public static final int nunito_regular = 0x7f060001;
    public static final int nunito_semibold = 0x7f060002;
    public static final int pokemon_classic = 0x7f060003;
    private font() {}
  }

  public static final class id {
    public static final int ocio_surface_gen = 0x7f070088;
    private id() {}
  }

  public static final class layout {
    public static final int ocio_overlay_player = 0x7f09001c;
    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0a0000;
    public static final int ic_launcher_fg = 0x7f0a0001;
    public static final int ic_launcher_round = 0x7f0a0002;
    private mipmap() {}
  }

  public static final class raw {
    public static final int match_call = 0x7f0c0001;
    public static final int message = 0x7f0c0002;
    public static final int nudge = 0x7f0c0003;
    public static final int obtained_berry = 0x7f0c0004;
    public static final int online = 0x7f0c0005;
    private raw() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0d0001;
    public static final int gcm_defaultSenderId = 0x7f0d0056;
    public static final int google_api_key = 0x7f0d0057;
    public static final int google_app_id = 0x7f0d0058;
    public static final int google_crash_reporting_api_key = 0x7f0d0059;
    public static final int google_storage_bucket = 0x7f0d005a;
    public static final int project_id = 0x7f0d00a1;
    public static final int server_key = 0x7f0d00a2;
    public static final int server_url = 0x7f0d00a3;
    private string() {}
  }

  public static final class style {
    public static final int Theme_Messenger = 0x7f0e002f;
    private style() {}
  }

  public static final class xml {
    public static final int file_paths = 0x7f100000;
    private xml() {}
  }
}
