// Stand-in for Minecraft's Identifier (not rebuilt here): the mod only names the type.
package net.minecraft;

public class class_2960 {
}
