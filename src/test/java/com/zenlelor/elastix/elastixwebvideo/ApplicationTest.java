/*
 * Tests the webapp's Red5 service calls by sending text commands through Red5StandIn.run. Red5
 * starts once for the class, so every test shares one scope. Each test uses its own conference
 * numbers, so the order JUnit runs them in does not change the results.
 */
package com.zenlelor.elastix.elastixwebvideo;

import static org.junit.Assert.assertEquals;
import static red5.Red5StandIn.run;

import org.junit.BeforeClass;
import org.junit.Test;

import red5.Red5StandIn;

public class ApplicationTest {
    @BeforeClass
    public static void startRed5() {
        Red5StandIn.start();
    }

    @Test
    public void clientConnectsAndLeaves() {
        assertEquals("true", run("connect"));
        assertEquals("false", run("disconnect"));
    }

    @Test
    public void choosingTheVideoToWatch() {
        // Makes shared object elastixConferenceVideo_7 with streams videoconf_7_1 to _3. A choice
        // succeeds only when the conference and both streams exist.
        run("so 7 1 2 3");
        assertEquals("true", run("setConferenceVideoChoice 7 1 2"));
        assertEquals("{videoconf_7_1=videoconf_7_2}", run("getConferenceVideoChoices 7"));
        assertEquals("false", run("setConferenceVideoChoice 7 1 9"));
        assertEquals("false", run("setConferenceVideoChoice 7 9 2"));
        assertEquals("false", run("setConferenceVideoChoice 8 1 2"));
        assertEquals("null", run("getConferenceVideoChoices 8"));
    }

    @Test
    public void endedStreamLeavesEveryConference() {
        run("so 5 1 2");
        run("so 6 1 2");
        run("setConferenceVideoChoice 5 1 2");
        run("setConferenceVideoChoice 6 1 2");
        // This clears conference 5's choices but leaves conference 6's entry in place.
        run("close videoconf_5_1");
        assertEquals("{}", run("getConferenceVideoChoices 5"));
        assertEquals("{videoconf_6_1=videoconf_6_2}", run("getConferenceVideoChoices 6"));
    }
}
