/*
 * Stand-in for the game's native library libgame.so (a whole game engine, not rebuilt here):
 * the smallest shared library that System.load accepts. The build compiles it with gcc for the
 * machine it runs on into the assets that aapt packs (lib/libgame.so).
 */
int libgame_stub(void)
{
	return 0;
}
