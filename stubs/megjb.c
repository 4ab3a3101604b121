/* Stand-in for the billing SDK's native library megjb, which can't be had: empty, so that
 * CmgameApplication's System.loadLibrary("megjb") finds a libmegjb.so. */
