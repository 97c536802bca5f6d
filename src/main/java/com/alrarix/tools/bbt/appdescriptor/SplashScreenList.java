package com.alrarix.tools.bbt.appdescriptor;

/**
 * The splash screens.
 */
public interface SplashScreenList extends ImageList {
}
