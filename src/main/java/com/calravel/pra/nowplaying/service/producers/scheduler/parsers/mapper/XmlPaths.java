/*
 * Builds a SongInfo from one XML node by giving MetadataMap.toSong a reader that evaluates each
 * field path as XPath relative to that node.
 */
package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import com.calravel.pra.nowplaying.service.SongInfo;

import org.w3c.dom.Node;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * XPath reads relative to a song node.
 */
final class XmlPaths {

  private XmlPaths() {
  }

  static SongInfo song(MetadataMap map, Node item) {
    final XPath xPath = XPathFactory.newInstance().newXPath();
    return map.toSong(path -> {
      try {
        // A path that matches nothing yields an empty string, which toSong ignores.
        return xPath.evaluate(path, item);
      } catch (XPathExpressionException e) {
        throw new IllegalArgumentException("Bad mapping path: " + path, e);
      }
    });
  }
}
