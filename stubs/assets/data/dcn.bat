Stand-in for the emulator package (dcn.apk), which cannot be had here.
