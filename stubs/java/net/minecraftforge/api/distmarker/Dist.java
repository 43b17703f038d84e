// Stand-in for Forge's Dist (which physical side runs the code); not Forge's code.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
