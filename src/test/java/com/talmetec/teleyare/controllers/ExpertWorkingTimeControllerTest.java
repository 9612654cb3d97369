/*
 * Checks that an expert with an empty calendar string has no upcoming working slot, which the
 * controller reports as -1 instead of a distance in milliseconds.
 */
package com.talmetec.teleyare.controllers;

import com.talmetec.teleyare.models.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExpertWorkingTimeControllerTest {

    @Test
    public void anExpertWithoutWorkingSlotsHasNoNextSlot() {
        UserModel expert = new UserModel();
        expert.setCalender("");

        assertEquals(-1L, new ExpertWorkingTimeController(System.currentTimeMillis()).getNextOnlineDistanceMillisecondOfExpert(expert));
    }
}
