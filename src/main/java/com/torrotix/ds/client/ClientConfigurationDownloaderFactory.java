/*
 * Keeps one lazily created shared factory that hands out a new ClientConfigurationDownloader on
 * each call.
 */
package com.torrotix.ds.client;

/**
 * Factory for creating ClientConfigurationDownloaders.
 */
public class ClientConfigurationDownloaderFactory {
    private static ClientConfigurationDownloaderFactory factory;

    static ClientConfigurationDownloaderFactory getInstance() {
        if (factory == null) {
            factory = new ClientConfigurationDownloaderFactory();
        }

        return factory;
    }

    /**
     * Replaces the shared factory, for example with a subclass returning another downloader.
     * Passing null makes the next getInstance build a default.
     */
    static void setInstance(ClientConfigurationDownloaderFactory newFactory) {
        factory = newFactory;
    }

    ClientConfigurationDownloader createClientConfigurationDownloader() {
        return new ClientConfigurationDownloader();
    }
}
