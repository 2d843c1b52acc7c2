// Stand-in for CC:Tweaked's ILuaContext: only what CC Synaxis Virtual Coms calls.
package dan200.computercraft.api.lua;

public interface ILuaContext {
}
