package app.prompt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The signature prompt's byte helpers; the pad itself cannot load here. */
public class PromptTest {

    @Test
    public void emptyBytesTieneLaLongitudPedida() {
        assertEquals(4, ByteUtil.emptyBytes(4).length);
    }
}
