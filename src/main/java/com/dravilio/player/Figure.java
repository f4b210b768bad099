package com.dravilio.player;

/**
 * What {@link Character} needs to know about a body to animate it.
 */
public interface Figure {
    float x();
    /**
     * Character lowers this by the landing crouch and adds bob().
     */
    float renderY();
    float z();
    float yaw();
    float horizontalSpeed();
    boolean onGround();
    float walkPhase();
    float verticalVelocity();
    float landingImpulse();
    float bob();
}
