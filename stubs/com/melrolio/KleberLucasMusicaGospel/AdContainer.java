package com.melrolio.KleberLucasMusicaGospel;

/** Stand-in for the ad network's holder of a loaded ad; the stand-in network loads none. */
public class AdContainer {
}
