/*
 * Parses server diagnostics. Branch name and startup time come from the attributes of the response
 * element, the text of each commit element goes into one list, and the id of each
 * push_notification_template element goes into another. The SAX handler keeps a text buffer and an
 * in-commit flag between callbacks, so commit text split across several characters calls is joined
 * before it is stored.
 */
package com.garsavex.network.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DeveloperOptionsGetServerInfoResponse extends XMLResponse {
    /**
     * These start as empty strings and empty lists, but the attributes of the response element
     * replace the strings, with null when an attribute is absent.
     */
    private String startupTime = "";
    private String branchName = "";
    private List<String> lastCommits = new ArrayList<>();
    private List<String> pushNotificationTemplates = new ArrayList<>();

    protected DeveloperOptionsGetServerInfoResponse(APIRequest<? extends APIResponse> request, HttpResponse httpResponse, Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            // One buffer is reused for every commit and cleared when a commit starts.
            private StringBuilder textBuilder = new StringBuilder();
            private boolean isInCommit;
            @Override
            protected void doStartElement(final String uri, final String localName, final String qName,
                                          final Attributes atts) throws SAXException {
                switch (localName) {
                    case "response":
                        branchName = atts.getValue("branch_name");
                        startupTime = atts.getValue("startup_time");
                        break;
                    case "commit":
                        // Clearing the buffer here drops any text left over from the previous
                        // commit.
                        textBuilder.setLength(0);
                        isInCommit = true;
                        break;
                    case "push_notification_template":
                        // A template element without an id attribute adds null to the list.
                        pushNotificationTemplates.add(atts.getValue("id"));
                        break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String name) throws SAXException {
                super.endElement(uri, localName, name);
                // The first end tag after a commit start finishes that commit; for example,
                // <commit>abc</commit> adds "abc". End tags seen outside a commit add nothing.
                if (isInCommit) {
                    isInCommit = false;
                    lastCommits.add(textBuilder.toString());
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                // Text outside commit elements is dropped. The parser may deliver one commit's
                // text in several chunks, and these are appended in order.
                if (isInCommit) {
                    textBuilder.append(ch, start, length);
                }
            }
        };
    }

    public String getStartupTime() {
        return startupTime;
    }

    public String getBranchName() {
        return branchName;
    }

    /**
     * Returns the live list that parsing fills, not a copy.
     */
    public List<String> getLastCommits() {
        return lastCommits;
    }

    public List<String> getPushNotificationTemplates() {
        return pushNotificationTemplates;
    }
}
