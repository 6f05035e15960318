/*
 * Parses the blueprint XML with a SAX handler and fills a SkobblerMapBlueprint from it. For each
 * map element the handler records the full url and derives a package name from the url's last path
 * segment. A meta element sets the meta URL, plus a version taken from its file name. The handler
 * writes straight into this response's fields, and getMapBlueprint returns the same blueprint
 * object throughout, but the blueprint's lists are set only once endDocument has run.
 */
package com.garsavex.network.api;

import com.garsavex.models.SkobblerMapBlueprint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects map file URLs, unique package names and the meta URL and version from the blueprint
 * XML, then hands them to the blueprint at document end.
 */
public class SkobblerMapBlueprintResponse extends XMLResponse {
    private static final String ELEMENT_MAP = "map";
    private static final String ELEMENT_META = "meta";
    private static final String ATTRIBUTE_URL = "url";
    private static final String URL_SEGMENT_DELIMITER = "/";
    /**
     * The dot is escaped because String.split takes a regular expression: an unescaped "." would
     * match every character, split would return an empty array, and indexing [0] would throw.
     */
    private static final String FILE_EXTENSION_DELIMITER = "\\.";
    private static final String META_VERSION_NUMBER_DELIMITER = "-";

    private SkobblerMapBlueprint mMapBlueprint = new SkobblerMapBlueprint();
    /**
     * Keeps the map urls in document order, duplicates included, unlike the package-name set.
     */
    private List<String> mMapUrls = new ArrayList<String>();
    /**
     * A set, so several map URLs ending in the same file name give one package name.
     */
    private Set<String> mMapPackageNames = new HashSet<String>();

    protected SkobblerMapBlueprintResponse(final APIRequest<SkobblerMapBlueprintResponse> request,
                                           final HttpResponse httpResponse, final Exception cachedException) {
        super(request, httpResponse, cachedException);
    }

    @Override
    protected XMLResponse.SAXContentHandler newContentHandler() {
        return new XMLResponse.SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, final String localName, String qName, final Attributes atts)
                    throws SAXException {
                // A map element without a url attribute makes getValue return null, and split then
                // throws.
                if (ELEMENT_MAP.equals(localName)) {
                    // add the Skobbler URL
                    final String[] urlSegments = atts.getValue(ATTRIBUTE_URL).split(URL_SEGMENT_DELIMITER);
                    // get the last part of the URL string (i.e. Skobbler map file name), without the file extension info (so split fr. the dot "." too)
                    final String mapPackageName = urlSegments[urlSegments.length - 1].split(FILE_EXTENSION_DELIMITER)[0];
                    // The url is added only after the name has been derived, so a failing split
                    // adds neither. For ".../city.v2.skm" the last segment is "city.v2.skm" and
                    // the name is "city", the text before the first dot.
                    SkobblerMapBlueprintResponse.this.mMapUrls.add(atts.getValue(ATTRIBUTE_URL));
                    SkobblerMapBlueprintResponse.this.mMapPackageNames.add(mapPackageName);
                } else if (ELEMENT_META.equals(localName)) {
					final String url = atts.getValue(ATTRIBUTE_URL);
					// Each meta element overwrites the meta URL and the version, so the last one
					// in the document wins.
					SkobblerMapBlueprintResponse.this.mMapBlueprint.setMetaUrl(url);
					// remove any extension if it's the case and get name without .zip extension
					// i.e. touristcards_meta-15.zip will become "15"
					final String[] urlSegments = url.split(URL_SEGMENT_DELIMITER);
					// Needs a "-" in the file name or indexing [1] throws; for
					// "touristcards_meta-15.zip" the text after the first dash is "15.zip", cut at
					// the dot to "15".
					final String metaVersionString = urlSegments[urlSegments.length - 1].split(META_VERSION_NUMBER_DELIMITER)[1].split(FILE_EXTENSION_DELIMITER)[0];
					SkobblerMapBlueprintResponse.this.mMapBlueprint.setMetaVersionString(metaVersionString);
                }
            }

            @Override
            public void endDocument() throws SAXException {
                // Assigned only at document end, so the blueprint's lists stay empty until parsing
                // completes.
                SkobblerMapBlueprintResponse.this.mMapBlueprint.setMapFileUrls(mMapUrls);
                // Package names are copied into a list in no fixed order, since a HashSet keeps
                // none.
                SkobblerMapBlueprintResponse.this.mMapBlueprint.setMapPackageNames(new ArrayList<String>(mMapPackageNames));
                // The base handler's end-of-document work runs only after the blueprint holds both
                // lists.
                super.endDocument();
            }
        };
    }

    /**
     * Returns the blueprint object itself; before endDocument its two list fields are still null.
     */
    public SkobblerMapBlueprint getMapBlueprint() {
        return this.mMapBlueprint;
    }
}
