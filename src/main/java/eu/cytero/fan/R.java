package eu.cytero.fan;

public final class R { public static final class color{public static int pp_icon_background=0x7f010000;private color(){}} public static final class drawable{public static int pp_launcher=0x7f020000,pp_launcher_foreground=0x7f020001,pp_notification=0x7f020002;private drawable(){}} public static final class mipmap{public static int pp_launcher=0x7f030000;private mipmap(){}} public static final class xml{public static int data_extraction_rules=0x7f040000;private xml(){}} private R(){}}
