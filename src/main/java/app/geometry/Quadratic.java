/*
 * Models one-dimensional motion under constant acceleration, giving position and velocity at any
 * time t.
 */
package app.geometry;

public class Quadratic {

    public double initialPosition;
    public double initialVelocity;
    public double acceleration;

    public Quadratic(double initialPosition, double initialVelocity, double acceleration) {
        this.initialPosition = initialPosition;
        this.initialVelocity = initialVelocity;
        this.acceleration = acceleration;
    }

    public double positionAt(double t) {
        // Computes x0 + v0·t + a·t²/2. With values 1, 2 and 4 at t = 3, this gives 1 + 6 + 18 =
        // 25.
        return initialPosition + initialVelocity * t + t * t * (acceleration * 0.5);
    }

    public double velocityAt(double t) {
        return initialVelocity + t * acceleration;
    }
}
