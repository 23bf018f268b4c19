/**
 * Moves four points along a closed waypoint loop and leaves an effect at each point on every
 * 50-tick step.
 */
public final class WaypointAnimator {

    /** The current path waypoint coordinates used for particle movement. */
    private static int[][] pathPoints;

    /** The x-coordinates of each particle's current position. */
    private static int[] pointX;

    /** The y-coordinates of each particle's current position. */
    private static int[] pointY;

    /** The index of the path waypoint each particle last reached. */
    private static int[] pointSegment;

    /** Ticks accumulated since the last particle spawn. */
    private static int elapsedTicks;

    /** Clears all particle state and resets the animator. */
    public static final void reset() {
        EffectPool.reset();
        pathPoints = null;
        pointX = pointY = null;
    }

    /**
     * Initializes particle tracking from the given movement path.
     * Distributes four particles evenly along the path.
     *
     * @param path        the array of waypoint coordinates defining the path
     * @param elapsedTime unused
     */
    public static final void start( int[][] path, int elapsedTime ) {
        // path.length is read before the null check, so a null path throws here; paths of one
        // point or fewer are ignored and leave any earlier state in place.
        int len = path.length;
        if ( path != null && len > 1 ) {
            pathPoints = path;

            // emit 4 particles
            pointX = new int[ 4 ];
            pointY = new int[ 4 ];
            pointSegment = new int[ 4 ];

            // spawn particles evenly along path
            int idx;
            for ( int i = 0; i < 4; ++i ) {
                // Spreads the points by index; for example, 10 waypoints give starts at 0, 2, 5
                // and 7.
                idx = ( i * len / 4 ) % len;
                pointX[ i ] = path[ idx ][ 0 ];
                pointY[ i ] = path[ idx ][ 1 ];
                pointSegment[ i ] = idx;
            }

            EffectPool.init();
            EffectPool.clearSlots();
            return;
        }

    }

    /**
     * Advances the particle animation by the given number of ticks.
     *
     * @param ticks the number of elapsed ticks
     */
    public static final void tick( int ticks ) {
        EffectPool.tick( ticks );
        if ( pathPoints == null ) return;

        elapsedTicks += ticks;

        // Fixed 50-tick steps; the remainder carries over to the next call.
        while ( elapsedTicks > 50 ) {
            elapsedTicks -= 50;
            for ( int i = 0; i < pointX.length; ++i ) {
                advancePoint( i, 10 );
                EffectPool.spawn( 393258, pointX[ i ], pointY[ i ] );
            }
        }
    }

    private static final void advancePoint( int pointIdx, int speed ) {
        int nextIndex = pointSegment[ pointIdx ] + 1,
            nextX;
        // The path is closed: after the last waypoint, points head back to the first.
        if ( nextIndex >= pathPoints.length ) nextIndex = 0;

        nextX = pathPoints[ nextIndex ][ 0 ];
        int nextY = pathPoints[ nextIndex ][ 1 ],
            curDX = nextX - pointX[ pointIdx ],
            curDY = nextY - pointY[ pointIdx ],
            curDist = MathUtil.approxDistance( curDX, curDY );
        // When a point overshoots a waypoint, it snaps to it and spends the leftover distance on
        // the next segment. A segment of length 0 ends the step there, so a path whose points all
        // coincide cannot recurse forever, and the division below always has curDist >= speed > 0.
        if ( speed > curDist ) {
            pointSegment[ pointIdx ] = nextIndex;
            pointX[ pointIdx ] = nextX;
            pointY[ pointIdx ] = nextY;
            if ( curDist > 0 ) advancePoint( pointIdx, speed - curDist );
        } else {
            pointX[ pointIdx ] += curDX * speed / curDist;
            pointY[ pointIdx ] += curDY * speed / curDist;
        }
    }

}
