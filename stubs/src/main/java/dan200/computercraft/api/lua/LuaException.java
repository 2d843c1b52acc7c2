// Stand-in for CC:Tweaked's LuaException: only what CC Synaxis Virtual Coms calls.
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    private static final long serialVersionUID = 1L;

    public LuaException(String message) {
        super(message);
    }
}
