/*
 * Sends every HTTP call of the shared API through one RestTemplate. Each public verb method passes
 * to exchange, which adds a bearer token when one is set, sets the content type for form bodies,
 * rewrites the url through resolve and returns the converted body. The template never treats a
 * status as an error, and its request factory buffers the body and reads the error stream when
 * there is one, so 4xx and 5xx replies convert like successes.
 */
package com.garlerix.shared.api.util;

import com.garlerix.shared.util.AuthTokenUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.AbstractClientHttpRequest;
import org.springframework.http.client.AbstractClientHttpResponse;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Sends the requests of the resource classes. Form maps go out url-encoded (multipart for
 * postMultipartFormData) and JSON replies are read with ObjectMapperUtil's mapper. An error reply
 * is read as the asked type too, so its error field reaches the caller; a request that gets no
 * reply throws a RestClientException.
 */
public class RestAPIUtil {

    /**
     * Built once when the class loads and shared by every call; the token is read on each call,
     * not kept here.
     */
    private static final RestTemplate REST_TEMPLATE = createRestTemplate();

    private RestAPIUtil() {
        //static
    }

    /**
     * When the system property rideapp.api is set (for example http://127.0.0.1:8089), the
     * scheme, host and port of the url are replaced by it; path and query stay as they are.
     */
    public static String resolve(String url) {
        // Read on every call, so setting or clearing the property takes effect with the next
        // request.
        String base = System.getProperty("rideapp.api");
        if (base == null) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("//") + 2);
        return pathStart < 0 ? base : base + url.substring(pathStart);
    }

    /**
     * The URI goes back to text so it passes through resolve like any string url.
     */
    public static <T> T get(URI uri, Class<T> responseType) {
        return exchange(uri.toString(), HttpMethod.GET, null, null, responseType);
    }

    public static <T> T get(String url, Class<T> responseType) {
        return exchange(url, HttpMethod.GET, null, null, responseType);
    }

    public static <T> T post(String url, MultiValueMap<String, Object> formData, Class<T> responseType) {
        return exchange(url, HttpMethod.POST, formData, MediaType.APPLICATION_FORM_URLENCODED, responseType);
    }

    /**
     * Sends no body and no content type; the factory still opens the output stream for PUT and
     * writes zero bytes.
     */
    public static <T> T put(String url, Class<T> responseType) {
        return exchange(url, HttpMethod.PUT, null, null, responseType);
    }

    public static <T> T put(String url, MultiValueMap<String, Object> formData, Class<T> responseType) {
        return exchange(url, HttpMethod.PUT, formData, MediaType.APPLICATION_FORM_URLENCODED, responseType);
    }

    /**
     * The form converter sees this content type and writes the map as multipart parts instead of
     * url-encoded pairs.
     */
    public static <T> T postMultipartFormData(String url, MultiValueMap<String, Object> formData, Class<T> responseType) {
        return exchange(url, HttpMethod.POST, formData, MediaType.MULTIPART_FORM_DATA, responseType);
    }

    private static <T> T exchange(String url, HttpMethod method, MultiValueMap<String, Object> formData,
                                  MediaType contentType, Class<T> responseType) {
        // Headers are built fresh per call, so a token cleared with setAuthToken(null) stops being
        // sent at once.
        HttpHeaders headers = new HttpHeaders();
        String authToken = AuthTokenUtil.getAuthToken();
        if (authToken != null) {
            headers.set("Authorization", "Bearer " + authToken);
        }
        if (contentType != null) {
            headers.setContentType(contentType);
        }
        // formData is null for GET and the body-less PUT, so no converter writes a body for them.
        HttpEntity<Object> entity = new HttpEntity<Object>(formData, headers);
        // resolve runs here rather than in the public methods, so every verb honours rideapp.api;
        // URI.create throws IllegalArgumentException on a malformed url before anything is sent.
        return REST_TEMPLATE.exchange(URI.create(resolve(url)), method, entity, responseType).getBody();
    }

    private static RestTemplate createRestTemplate() {
        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        jsonConverter.setObjectMapper(ObjectMapperUtil.getObjectMapper());
        // false keeps the default converters out; the custom factory takes over opening
        // connections.
        RestTemplate restTemplate = new RestTemplate(false, new BufferedRequestFactory());
        // Form data is written by the first converter; JSON is read and written by the second with
        // the shared mapper.
        restTemplate.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(new FormHttpMessageConverter(), jsonConverter));
        // Reporting no error for any status lets exchange convert error bodies too, so callers
        // check the returned object instead of catching an exception.
        restTemplate.setErrorHandler(new ResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }

            @Override
            public void handleError(ClientHttpResponse response) {
            }
        });
        return restTemplate;
    }

    /**
     * Sends each request with HttpURLConnection, writing the body without streaming mode. In
     * streaming mode a 401 reply throws instead of giving its body.
     */
    private static class BufferedRequestFactory implements ClientHttpRequestFactory {

        /**
         * Each request keeps its body in memory and opens the connection only when executed, so
         * all headers are known before any byte goes out.
         */
        @Override
        public ClientHttpRequest createRequest(final URI uri, final HttpMethod method) {
            return new AbstractClientHttpRequest() {
                // Spring's converters write into this buffer before executeInternal runs; it is
                // sent in one piece afterwards.
                private final ByteArrayOutputStream body = new ByteArrayOutputStream();

                @Override
                public HttpMethod getMethod() {
                    return method;
                }

                @Override
                public URI getURI() {
                    return uri;
                }

                @Override
                protected OutputStream getBodyInternal(HttpHeaders headers) {
                    return body;
                }

                @Override
                protected ClientHttpResponse executeInternal(HttpHeaders headers) throws IOException {
                    final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                    connection.setRequestMethod(method.name());
                    // Adds every value of multi-valued headers, including the Authorization and
                    // Content-Type set in exchange.
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        for (String value : header.getValue()) {
                            connection.addRequestProperty(header.getKey(), value);
                        }
                    }
                    // Only POST and PUT open an output stream; other methods send no body.
                    if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                        connection.setDoOutput(true);
                        // An empty buffer still opens the stream, so the body-less PUT goes out
                        // with zero bytes.
                        body.writeTo(connection.getOutputStream());
                    }
                    return new AbstractClientHttpResponse() {
                        @Override
                        public int getRawStatusCode() throws IOException {
                            // getResponseCode sends the request if nothing earlier did and blocks
                            // until the status arrives.
                            return connection.getResponseCode();
                        }

                        @Override
                        public String getStatusText() throws IOException {
                            return connection.getResponseMessage();
                        }

                        @Override
                        public HttpHeaders getHeaders() {
                            HttpHeaders responseHeaders = new HttpHeaders();
                            // HttpURLConnection lists the status line under a null key; skipping
                            // it leaves only named headers.
                            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                                if (header.getKey() != null) {
                                    responseHeaders.put(header.getKey(), header.getValue());
                                }
                            }
                            return responseHeaders;
                        }

                        @Override
                        protected InputStream getBodyInternal() throws IOException {
                            // getErrorStream is non-null only for an error status with a body, so
                            // error replies are read from it and all others from getInputStream.
                            InputStream errorStream = connection.getErrorStream();
                            return errorStream != null ? errorStream : connection.getInputStream();
                        }

                        @Override
                        protected void closeInternal() {
                            // Spring closes the response after reading the body, which disconnects
                            // this connection.
                            connection.disconnect();
                        }
                    };
                }
            };
        }
    }
}
