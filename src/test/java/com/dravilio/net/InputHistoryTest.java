package com.dravilio.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dravilio.player.Controls;
import com.dravilio.player.Player;

import org.junit.jupiter.api.Test;

class InputHistoryTest {

    private static final float DT = 1f / 60f;

    @Test
    void reconciliationReplaysOnlyTheUnacknowledgedInputs() {
        Player predicted = new Player();
        Player server = new Player();
        Player truth = new Player();
        InputHistory history = new InputHistory();
        Controls c = new Controls();
        for (int seq = 1; seq <= 5; seq++) {
            c.seq = seq;
            c.moveX = seq % 2;
            c.moveZ = 1;
            c.jump = seq == 3;
            c.yawQ = Controls.quantise(0.3f * seq);
            history.push(c);
            predicted.update(DT, c, null);
            truth.update(DT, c, null);
            if (seq <= 2) server.update(DT, c, null);
        }
        // The prediction drifted; the server's state for seq 2 comes back.
        predicted.setMotion(server.x(), server.y(), server.z(), server.velX(), server.verticalVelocity(),
                server.velZ(), server.onGround());

        predicted.setReplaying(true);
        assertEquals(3, history.replayAfter(2, predicted, DT));
        assertEquals(3, history.count());
        assertEquals(truth.x(), predicted.x(), 1e-5f);
        assertEquals(truth.y(), predicted.y(), 1e-5f);
        assertEquals(truth.z(), predicted.z(), 1e-5f);

        // A later acknowledgement drops what it covers.
        assertEquals(1, history.replayAfter(4, predicted, DT));
        assertEquals(1, history.count());
    }
}
