/**
 * Both feature flags are fixed false by their static methods.
 */
interface ToggleFlags {
    boolean featureX = featureX();
    boolean featureY = featureY();
    
    static boolean featureX() { return false; }
    static boolean featureY() { return false; }
}
