/*
 * Checks the server's handling of the application/xx-kd-serialization media type with a plain
 * RestTemplate that has none of the library's client setup. echo serializes a list, posts it to
 * /kd/echo and decodes the answer with the same serializer. It does this once with the json codec
 * named in codecType and once with the default binary serializer and no header. The tests also
 * check that an answer the server cannot write becomes a server error, and that HttpHeadUtils
 * round-trips a value through a hex string.
 */
package kd.bos.mservice.rpc.serialization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.mservice.rpc.testapp.TestApplication;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class SerializationTest {
    private static final MediaType KD = MediaType.valueOf("application/xx-kd-serialization");

    private Object echo(ArrayList<String> values, String codecType) {
        // With a null codecType the default binary serializer is used at both ends and no
        // codecType header is sent, so the server must fall back to the same default.
        KServiceSerialization serializer = codecType == null ? KServiceSerializationFactory.getDefaultBinarySerializer()
                : KServiceSerializationFactory.getSerializer(codecType);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        serializer.serialize(values, body);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(KD);
        // The handler produces only the kd type, so Accept must name it for the mapping to match.
        headers.setAccept(Collections.singletonList(KD));
        if (codecType != null) {
            // The handler copies this header onto its response.
            headers.set("codecType", codecType);
        }
        byte[] answer = new RestTemplate().postForObject("http://localhost:18088/ierp/kd/echo",
                new HttpEntity<>(body.toByteArray(), headers), byte[].class);
        // The answer is decoded with the client's serializer, so the equality check passes only if
        // the server wrote with the codec the request named.
        return serializer.deserialize(new ByteArrayInputStream(answer), ArrayList.class);
    }

    @Test
    void serverReadsAndWritesKdSerializationWithJsonAndTheDefaultBinary() {
        ArrayList<String> values = new ArrayList<>(Arrays.asList("a", "b"));
        assertThat(echo(values, "json")).isEqualTo(values);
        assertThat(echo(values, null)).isEqualTo(values);
    }

    @Test
    void serverAnswersAnErrorWhenItCannotWriteTheBody() {
        // /kd/unwritable returns a list holding a plain Object; the failed write reaches this
        // client as a 5xx status.
        assertThatThrownBy(() -> new RestTemplate().postForObject("http://localhost:18088/ierp/kd/unwritable", null, byte[].class))
                .isInstanceOf(HttpServerErrorException.class);
    }

    @Test
    void headerCodecRoundTripsThroughHex() {
        ArrayList<String> values = new ArrayList<>(Arrays.asList("a", "b"));
        String header = HttpHeadUtils.encode(values);
        // Only lowercase hex digits, so the encoded value can travel as a header value.
        assertThat(header).matches("[0-9a-f]+");
        assertThat((Object) HttpHeadUtils.decode(header)).isEqualTo(values);
    }
}
