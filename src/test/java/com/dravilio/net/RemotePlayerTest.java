package com.dravilio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RemotePlayerTest {

    @Test
    void playbackInterpolatesBetweenSnapshotsAndLandingsDip() {
        RemotePlayer r = new RemotePlayer(2, "BOB");
        // Snapshots as the server sends them: falling fast, then grounded with no vertical speed.
        r.push(1.00, 0f, 3f, 0f, 3.0f, 0f, -9f, false, 0f, 0f);
        r.push(1.10, 4f, 0f, 0f, -3.0f, 0f, 0f, true, 0f, 0f);
        r.update(1.15, 0.05f);
        assertEquals(2f, r.x(), 1e-4f);
        // Turning from 3.0 to -3.0 takes the short way across the wrap.
        assertEquals(3.0f + 0.1416f, r.yaw(), 1e-3f);
        assertTrue(r.landingImpulse() > 0.1f, "dips: " + r.landingImpulse());
        // Playback runs on past the newest snapshot by a quarter interval at most.
        r.update(1.50, 0.35f);
        assertEquals(5f, r.x(), 1e-4f);
        assertEquals(0f, r.landingImpulse());

        RemotePlayer soft = new RemotePlayer(3, "EVE");
        soft.push(1.00, 0f, 0.2f, 0f, 0f, 0f, -1f, false, 0f, 0f);
        soft.push(1.10, 0f, 0f, 0f, 0f, 0f, 0f, true, 0f, 0f);
        soft.update(1.15, 0.05f);
        assertEquals(0f, soft.landingImpulse());
    }
}
