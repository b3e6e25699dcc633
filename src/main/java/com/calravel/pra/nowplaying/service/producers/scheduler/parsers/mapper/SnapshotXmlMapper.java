package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import com.annimon.stream.Stream;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.Parser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * The current song of an XML snapshot: the first node at the list path (XPath from the root
 * element), or the root element itself.
 */
public class SnapshotXmlMapper implements Parser<Element> {

  private final MetadataMap map;

  public SnapshotXmlMapper(MetadataMap map) {
    this.map = map;
  }

  @Override
  public Stream<SongInfo> parse(Element doc) throws XPathExpressionException {
    Node item = doc;
    if (!map.getListPath().isEmpty()) {
      item = (Node) XPathFactory.newInstance().newXPath().evaluate(map.getListPath(), doc, XPathConstants.NODE);
    }
    return item == null ? Stream.empty() : Stream.ofNullable(XmlPaths.song(map, item));
  }
}
