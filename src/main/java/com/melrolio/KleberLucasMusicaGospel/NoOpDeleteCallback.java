/*
 * Delete callback that keeps the service and path it was given but does nothing with the deletion
 * result.
 */
package com.melrolio.KleberLucasMusicaGospel;

final class NoOpDeleteCallback implements FileDeleter.DeleteCallback {

    final AudioCacheService service;
    final String path;

    NoOpDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleted(boolean success) {

    }
}
