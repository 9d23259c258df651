/*
 * Parses KML with a streaming SAX handler that buffers each element's text and acts on it at the
 * end tag, filling one Road.
 */
package com.miretra.geo;

import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a route's KML: the first name and description, and every coordinate tuple of its
 * coordinates elements as "lon,lat,alt" (",0" added where the altitude is missing).
 */
public class RoadProvider {

	public static Road getRoute(InputSource kml) throws Exception {
		final Road road = new Road();
		road.mCoordList = new ArrayList<String>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness, localName is the bare tag, so prefixed names still match.
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(kml, new DefaultHandler() {
			private StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Clearing here keeps only the text of the innermost element being read.
				text.setLength(0);
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				String value = text.toString().trim();
				// Only the first name is kept; later name elements, such as those of placemarks,
				// are ignored.
				if ("name".equals(localName) && road.mName == null) {
					road.mName = value;
				} else if ("description".equals(localName) && road.mDescription == null) {
					road.mDescription = value;
				} else if ("coordinates".equals(localName)) {
					for (String tuple : value.split("\\s+")) {
						if (tuple.length() > 0) {
							// For example, "13.4,52.5" becomes "13.4,52.5,0", while "13.4,52.5,34"
							// is kept as it is.
							road.mCoordList.add(tuple.split(",").length == 2 ? tuple + ",0" : tuple);
						}
					}
				}
				text.setLength(0);
			}
		});
		return road;
	}
}
