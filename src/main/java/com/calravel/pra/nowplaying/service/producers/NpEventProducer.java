/*
 * Lifecycle contract for now-playing event sources; start and stop default to no-ops.
 */
package com.calravel.pra.nowplaying.service.producers;

public interface NpEventProducer {

  NpEventProducer EMPTY = new NpEventProducer() {};

  default void start() {
  }

  default void stop() {
  }
}
