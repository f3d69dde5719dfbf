package app.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuadraticTest {

    @Test
    public void splashImageFallsThenBouncesBackAtHalfSpeed() {
        // SplashScreen_Activity starts the top image at -topStartY at rest, accelerated by topSpeed.
        Quadratic top = new Quadratic(-400, 0, 800);
        assertEquals(-300, top.positionAt(0.5), 1e-9);
        assertEquals(0, top.positionAt(1), 1e-9);
        assertEquals(800, top.velocityAt(1), 1e-9);

        // On contact it snaps to 0 and goes back at half the speed it hit with.
        top.initialPosition = 0.0;
        top.initialVelocity = -top.velocityAt(1) * 0.5;
        assertEquals(-400, top.velocityAt(0), 1e-9);
        // the turning point, a quarter of the first fall, then down again to the next contact
        assertEquals(0, top.velocityAt(0.5), 1e-9);
        assertEquals(-100, top.positionAt(0.5), 1e-9);
        assertEquals(0, top.positionAt(1), 1e-9);
    }
}
