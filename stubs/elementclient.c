/*
 * Stand-in for the game's native engine, libelementclient.so: the engine is a host program and is
 * not rebuilt here. It exists so that MainActivity's System.loadLibrary("elementclient") succeeds;
 * its one entry point, the one NativeActivity calls, does nothing.
 */
#include <stddef.h>

void ANativeActivity_onCreate(void *activity, void *savedState, size_t savedStateSize)
{
}
