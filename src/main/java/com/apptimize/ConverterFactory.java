/*
 * Creates a converter that parses each config string into a URI and adds every URI it parses to
 * the given ResultCache as it converts. A string that fails to parse is logged under the image
 * cache's tag and becomes null, and nothing is added for it. Reverse gives back the URI's text.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

/** Makes the converters that read image URIs out of config values into a ResultCache. */
final class ConverterFactory {
    private ConverterFactory() {
    }

    static Converter<String, URI> create(final ResultCache results) {
        return new Converter<String, URI>() {
            @Override
            public URI convert(String value) {
                try {
                    URI uri = new URI(value);
                    results.add(uri);
                    return uri;
                } catch (URISyntaxException e) {
                    Logger.warn(ImageCache.logTag, "not an image URI: " + value, e);
                    // Returns null instead of rethrowing, so a bad value costs only a warning.
                    return null;
                }
            }

            @Override
            public String reverse(URI uri) {
                return uri.toString();
            }

            @Override
            public Class<String> getSourceClass() {
                return String.class;
            }

            @Override
            public Class<URI> getTargetClass() {
                return URI.class;
            }
        };
    }
}
