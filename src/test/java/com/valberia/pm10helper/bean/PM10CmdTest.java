package com.valberia.pm10helper.bean;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PM10CmdTest {

    @Test
    public void setParameterSendsTheValuesItIsGiven() {
        // Device id, averaging, maximum, marks, volume, lead type, delay flag, then the 7-bit sum.
        assertArrayEquals(new byte[] {(byte) 0x85, 4, 5, 6, 7, 2, 1, 1, 0, 0, 0, 0, 0, 0x1F},
                PM10Cmd.setParameter(4, 5, 6, 7, 2, 1, 1));
    }
}
