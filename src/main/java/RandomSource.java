/**
 * Static pseudo-random source shared by all callers; resetSeed seeds it from the clock. nextRandom
 * returns the top 32 of 48 state bits, nextInt clears the sign bit and takes a remainder (the
 * bound must be positive), and nextBool tests bit 0.
 */
public final class RandomSource
{
    public static long seed;
    public static long seedMask;

    public static void resetSeed()
    {
        seed = System.currentTimeMillis();
        seedMask = 281474976710655L;
    }

    // Branchless absolute value.
    public static int abs( int n )
    {
        return ( n ^ ~( ( n >> 31 & 1 ) ) + 1 ) + ( ( n >> 31 & 1 ) );
    }

    // 48-bit linear congruential step.
    public static int nextRandom()
    {
        seed = seed * 25214903917L + 11L & seedMask;
        return (int)( seed >>> 16 );
    }

    public static int nextInt( int bound )
    {
        return ( nextRandom() & 2147483647 ) % bound;
    }

    public static boolean nextBool()
    {
        if ( ( nextRandom() & 1 ) == 0 ) return true;
        else return false;
    }
}
