package com.melrolio.KleberLucasMusicaGospel;

/** How the app plays audio: streamed by its own AudioService. */
public enum PodcastPlayerType { STREAM }
