// A plain stand-in for the 1.15.1 game client, written for this project: not the game.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minecraft.client.Minecraft;

public class Main {
   public static void main(String[] args) throws IOException {
      // Arguments are ignored here, while the game's Main parses them as options.
      new Minecraft().run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
      // end of input ends the game, open windows included
      System.exit(0);
   }
}
