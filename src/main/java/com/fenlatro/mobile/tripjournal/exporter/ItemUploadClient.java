package com.fenlatro.mobile.tripjournal.exporter;

/**
 * This is an empty interface which is to be implemented by all plugin
 * upload clients.
 * The purpose of it is to expose the upload client to any plugin,
 * which allows the plugins to remain completely independent 
 * one from another.
 * <br />As it is an empty interface, any future methods that may be necessary to implement in the upload clients
 * can be freely implement, without needing to change the code in the activities(no more low-level dependent type information for the Clients in the code).
 * 
 *
 */
public interface ItemUploadClient {
    
}
