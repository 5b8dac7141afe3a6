package com.elverel.hostedutils.rest;

/**
 * Defines the serialization format.
 */
public enum SerializationFormat 
 {
  /**
   * JavaScript Object Notation (JSON) format.
   */
  JSON
}
