/*
 * Turns an XML day list into songs by selecting every node the station's list path matches and
 * reading each one through XmlPaths.song. Nodes with no mapped value are skipped, and a malformed
 * list path comes out as an XPathExpressionException.
 */
package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import com.annimon.stream.Stream;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.Parser;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * The songs of an XML day list: the nodes at the list path (XPath).
 */
public class ListXmlMapper implements Parser<Document> {

  private final MetadataMap map;

  public ListXmlMapper(MetadataMap map) {
    this.map = map;
  }

  @Override
  public Stream<SongInfo> parse(Document doc) throws XPathExpressionException {
    final String listPath = map.getListPath();
    // An empty list path evaluates "/", which selects only the document node, so the whole
    // document is mapped as one item.
    final NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
        .evaluate(listPath == null || listPath.isEmpty() ? "/" : listPath, doc,
            XPathConstants.NODESET);
    final List<SongInfo> songs = new ArrayList<>(nodes.getLength());
    for (int i = 0; i < nodes.getLength(); i++) {
      final SongInfo song = XmlPaths.song(map, nodes.item(i));
      if (song != null) {
        songs.add(song);
      }
    }
    return Stream.of(songs);
  }
}
