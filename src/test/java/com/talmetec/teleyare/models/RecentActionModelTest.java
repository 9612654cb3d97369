/*
 * Checks that RecentActionModel.from reads a recent-actions array: HTML content becomes styled
 * text, the date goes from seconds to milliseconds, and the numeric expertNumber comes back as a
 * string.
 */
package com.talmetec.teleyare.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecentActionModelTest {

    @Test
    public void parsesTheRecentActionsReply() throws Exception {
        ArrayList<RecentActionModel> actions = RecentActionModel.from("[{\"actionType\":2,\"title\":\"Ali\","
                + "\"contentHTML\":\"<b>new</b> comment\",\"date\":1462449693,\"photoURL\":\"http://h/a.jpg\",\"expertNumber\":1001}]");

        assertEquals(1, actions.size());
        RecentActionModel action = actions.get(0);
        assertEquals(2, action.getActionType());
        // toString drops the markup, so "<b>new</b> comment" reads "new comment".
        assertEquals("new comment", action.getContentHTML().toString());
        // 1462449693 seconds times 1000 gives 1462449693000 milliseconds.
        assertEquals(1462449693000L, action.getDate());
        assertEquals("1001", action.getExpertNumber());
    }
}
