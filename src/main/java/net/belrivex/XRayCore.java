/*
 * Holds the global switches for x-ray rendering, flight, fall protection and brightness as static
 * fields, which the small render and change methods turn into substituted values for their
 * callers. load reads the JSON config once and registers the key bindings, and save writes the
 * config back through the shared Gson instance. tick polls every key entry and passes each press
 * to handleKeyBinding, which flips the flags and sets worldDirty. The concrete subclass loaded in
 * the static initializer supplies world time, line drawing and extra placeholders, while
 * renderInfoLines expands the configured tokens. tick does nothing until load has created
 * keyBinding.
 */
package net.belrivex;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.belrivex.loader.XRayTweaker;

public abstract class XRayCore {
   /**
    * Flipped each time a profile key is pressed while x-ray is enabled in the config.
    */
   public static boolean renderXRay;
   protected static KeyBinding keyBinding;
   public static final int version = 68;
   /**
    * Resolved against the process working directory, so the file lives at config/XRayDLB3.json
    * there.
    */
   private static final File configFile = new File ( "config" , "XRayDLB3.json" );
   private static final Gson gson = new Gson (  );
   public static net.belrivex.Config config;
   /**
    * Concurrent so it can be touched from more than one thread; handleKeyBinding clears it
    * whenever a different profile object is selected.
    */
   public static final Map<Integer , Boolean> blockCache = new ConcurrentHashMap<> ( 256 );
   public static boolean playerFlying = false;
   public static boolean flyEnabled = false;
   public static boolean flying = false;
   public static float flySpeed = 1.0F;
   public static boolean nofall = false;
   public static boolean playerOnGround = false;
   public static boolean fullBrightActive = false;
   public static boolean noShadowActive = false;
   public static boolean renderAllSides = false;
   public static boolean fullBrightEnabled = false;
   public static boolean worldDirty = false;
   /**
    * The profile chosen by the last profile key press; it stays null until one is pressed, and
    * addBlockLocalization then returns false.
    */
   private static net.belrivex.Profile profile;
   private static String profileName;
   /**
    * Assigned once by the static initializer; tick, ui and the fly logic all go through it.
    */
   private static final XRayCore instance;
   private StringBuilder hudBuilder = new StringBuilder ( 64 );
   private DecimalFormat oneDecimalFormat = new DecimalFormat ( "0.0" );
   private DecimalFormat twoDecimalFormat = new DecimalFormat ( "0.00" );
   /**
    * Countdown in ticks for the double-press fly window; tick lowers it by one per call until it
    * reaches 0.
    */
   private int tempoFly;

   /**
    * Returns false whenever x-ray is on; otherwise it hands back the caller's value unchanged.
    */
   public static boolean renderXRay(boolean includeFlag) {
      return renderXRay ? false : includeFlag;
   }

   /**
    * Same pass-through rule as renderXRay, keyed on renderAllSides.
    */
   public static boolean renderAllSides(boolean includeFlag) {
      return renderAllSides ? false : includeFlag;
   }

   public static float renderNoShadow(float value) {
      return noShadowActive ? 1.0F : value;
   }

   /**
    * Substitutes a fixed value while full bright is active, otherwise returns the given light
    * value untouched.
    */
   public static int renderFullBright(int lightValue) {
      return fullBrightActive ? 15728880 : lightValue;
   }

   public static int changeGetBlockLightLevel(int lightValue) {
      return fullBrightActive ? 15 : lightValue;
   }

   public static synchronized void save() {
      // A save before any load returns without touching the file.
      if((config != null)) {
         File configDir = configFile.getParentFile();
         // Creates the config directory first so the FileOutputStream can open the file.
         if(!configDir.exists()) {
            configDir.mkdirs();
         }

         try {
            OutputStreamWriter outputStreamWriter  = new OutputStreamWriter( new FileOutputStream( configFile ), "UTF-8");
            Throwable writeError = null;

            try {
               try {
                  JsonWriter jsonWriter = new JsonWriter ( outputStreamWriter );
                  jsonWriter.setSerializeNulls(false);
                  TypeAdapter adapter = gson.getAdapter(TypeToken.get(net.belrivex.Config.class));
                  // serialize leniently, html-safe and without nulls, restoring the writer settings afterwards
                  boolean lenient = jsonWriter.isLenient();
                  jsonWriter.setLenient(true);
                  boolean htmlSafe = jsonWriter.isHtmlSafe();
                  jsonWriter.setHtmlSafe(true);
                  boolean serializeNulls = jsonWriter.getSerializeNulls();
                  jsonWriter.setSerializeNulls(false);
                  // The finally block puts the writer's lenient, html-safe and null settings back
                  // even when the adapter throws.
                  try {
                     adapter.write(jsonWriter, config);
                  } catch (IOException ioError) {
                     throw new JsonIOException(ioError);
                  } finally {
                     jsonWriter.setLenient(lenient);
                     jsonWriter.setHtmlSafe(htmlSafe);
                     jsonWriter.setSerializeNulls(serializeNulls);
                  }
               } catch (Throwable serializeError) {
                  throw new JsonIOException(serializeError);
               }
            } catch (Throwable e) {
               // The error is recorded before it is rethrown so that the finally block can attach
               // any failure to close as a suppressed exception.
               writeError = e;
               throw e;
            } finally {
               if(outputStreamWriter  != null) {
                  if(writeError != null) {
                     try {
                        outputStreamWriter.close();
                     } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                     }
                  } else {
                     outputStreamWriter.close();
                  }
               }

            }
         } catch (Exception e) {
            ;
         }

      }
   }

   public static synchronized void load(Object keyGui) {
      // The file is read only on the first call; later calls go straight to the key-binding setup.
      if((config == null)) {
         try {
            InputStreamReader inputStreamReader  = new InputStreamReader( new FileInputStream( configFile ), "UTF-8");
            Throwable readError = null;

            try {
               config = gson.fromJson(inputStreamReader, net.belrivex.Config.class);
               // Gson yields null for an empty file, and that case falls back to the default
               // profile.
               if((config == null)) {
                  config = net.belrivex.Config.defaultProfile();
               }
            } catch (Throwable e) {
               readError = e;
               throw e;
            } finally {
               if(inputStreamReader != null) {
                  if(readError != null) {
                     try {
                        inputStreamReader.close();
                     } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                     }
                  } else {
                     inputStreamReader.close();
                  }
               }

            }
         } catch (Exception e) {
            // A missing file or malformed JSON also ends in the default profile, so config is
            // never null after this block.
            config = net.belrivex.Config.defaultProfile();
         }

         // Stored localization entries are pushed into the Swing GUI unless it was turned off at
         // launch.
         if(!XRayTweaker.isNoXrayGui()) {
            Iterator<Map.Entry<String, String>> entries = config.getLocalization().entrySet().iterator();

            while(entries.hasNext()) {
               Map.Entry<String, String> entry = entries.next();
               XRaySwing.addLocalization(entry.getKey(), entry.getValue());
            }
         }
      }

      // Registered once: five fixed bindings, then one per profile name, and handleKeyBinding
      // treats those names as profile switches.
      if(keyBinding == null) {
         keyBinding = new KeyBinding( keyGui );
         keyBinding.addKeyBinding("XRay GUI");
         keyBinding.addKeyBinding("Fly");
         keyBinding.addKeyBinding("Fly Speed +");
         keyBinding.addKeyBinding("Fly Speed -");
         keyBinding.addKeyBinding("Fullbright");
         keyBinding.addKeyBindings(config.getAllProfileNames());
      }

   }

   public static void tick() {
      if(keyBinding == null) return;
      if(instance.tempoFly > 0) {
         --instance.tempoFly;
      }

      // Fall protection survives landing only while fly is still enabled. Landing with fly off
      // clears nofall.
      if(nofall && playerOnGround) {
         nofall = flyEnabled;
      }

      Iterator<KeyEntry> keyIterator = keyBinding.getKeyEntries().iterator();

      while(keyIterator.hasNext()) {
         KeyEntry key = keyIterator.next();
         if (key.isPressed()) {
            handleKeyBinding(keyBinding.getKeyEntryName(key));
         }
      }

   }

   public static void ui() {
      if(config == null) return;
      if(config.isInfoOverlayEnabled()) {
        instance.refreshOverlay();
      }

   }

   /**
    * The three fly names are acted on in every case. Fullbright and profile names take effect only
    * when config.isXRayEnabled() is true.
    */
   protected static void handleKeyBinding( String name) {
      if("XRay GUI".equals(name)) {
         if(!XRayTweaker.isNoXrayGui()) {
            XRaySwing.show();
         }
      } else if("Fly".equals(name)) {
         // Toggle mode: each press turns flight fully on or fully off.
         if(config.isToggleFly()) {
            if(flyEnabled) {
               flying = false;
               flyEnabled = false;
            } else {
               flying = true;
               flyEnabled = true;
               nofall = true;
            }
         } else if(instance.tempoFly == 0) {
            // first press opens a short window in which a second press starts flying
            instance.tempoFly = 7;
            if(flying) {
               flying = false;
               flyEnabled = false;
            } else if(flyEnabled) {
               if(!playerFlying) {
                  flyEnabled = false;
               }
            } else {
               flyEnabled = true;
               nofall = true;
            }
         } else {
            instance.tempoFly = 0;
            flying = true;
            flyEnabled = true;
            nofall = true;
         }
      } else if("Fly Speed +".equals(name)) {
         if(playerFlying) {
            // Steps of 0.25 within 0.25 to 5.0, only while the player is actually flying. For
            // example, 4.9 becomes 5.0, and 0.3 minus a step becomes 0.25.
            flySpeed = Math.min(flySpeed + 0.25F, 5.0F);
         }
      } else if("Fly Speed -".equals(name)) {
         if(playerFlying) {
            flySpeed = Math.max(flySpeed - 0.25F, 0.25F);
         }
      } else if(config.isXRayEnabled()) {
         if("Fullbright".equals(name)) {
            fullBrightEnabled = !fullBrightEnabled;
            worldDirty = true;
         } else {

            // The cache is cleared only when the profile object changes, so pressing the same
            // profile key to turn x-ray off keeps the cached entries.
            if(profile != config.getProfile(name)) {
               blockCache.clear();
            }

            profile = config.getProfile(name);
            profileName = name;
            renderXRay = !renderXRay;
            // A profile named Cave Finder, in any case, turns x-ray on without renderAllSides.
            renderAllSides = renderXRay && !name.equalsIgnoreCase("Cave Finder");
            worldDirty = true;
         }

         // Both derived flags are recomputed after either branch. noShadowActive needs
         // renderAllSides, so Fullbright alone never sets it.
         fullBrightActive = fullBrightEnabled || renderAllSides;
         noShadowActive = fullBrightActive && renderAllSides;
      }

   }

   public static boolean addBlockLocalization( String key,  String value) {

      // Map.put returns the previous value, so the GUI is told only about new keys or changed
      // values.
      if(!value.equals(config.getLocalization().put(key, value)) &&!XRayTweaker.isNoXrayGui())
         XRaySwing.addLocalization(key, value);

      // Reports whether the active profile contains the block, or false when no profile is
      // selected yet.
      return profile != null && profile.containsBlock(key);
   }

   static  String getProfileName() {
      return profileName;
   }

   /**
    * A line whose first word is empty is a spacer that moves y down 9. A drawn line advances y
    * only when drawLine returns more than 3.
    */
   protected final void renderInfoLines(double posX, double posY, double posZ) {
      int y = 2;
      int blockX = floorInt(posX);
      int blockY = floorInt(posY);
      int blockZ = floorInt(posZ);

      for(String[] line : config.getInfoLines() ) {
         if(!line[0].isEmpty()) {

            this.hudBuilder.setLength(0);

            for(String word : line) {
               if(!word.isEmpty()) {
                  // Words starting with '{' map to an index and then to a value. Unrecognized
                  // tokens keep -1 and go to appendCustomPlaceholder.
                  if(word.charAt(0) == '{') {
                     int placeholder = -1;
                     switch(word) {
                     case "{24clock}":
                        placeholder = 17;
                        break;
                     case "{x}":
                        placeholder = 0;
                        break;
                     case "{y}":
                        placeholder = 1;
                        break;
                     case "{z}":
                        placeholder = 2;
                        break;
                     case "{x1}":
                        placeholder = 3;
                        break;
                     case "{x2}":
                        placeholder = 6;
                        break;
                     case "{y1}":
                        placeholder = 4;
                        break;
                     case "{y2}":
                        placeholder = 7;
                        break;
                     case "{z1}":
                        placeholder = 5;
                        break;
                     case "{z2}":
                        placeholder = 8;
                        break;
                     case "{fly}":
                        placeholder = 15;
                        break;
                     case "{chunkx}":
                        placeholder = 9;
                        break;
                     case "{chunky}":
                        placeholder = 10;
                        break;
                     case "{chunkz}":
                        placeholder = 11;
                        break;
                     case "{clock}":
                        placeholder = 16;
                        break;
                     case "{chunkposx}":
                        placeholder = 12;
                        break;
                     case "{chunkposy}":
                        placeholder = 13;
                        break;
                     case "{chunkposz}":
                        placeholder = 14;
                        break;
                     default:
                        break;
                     }

                     switch(placeholder) {
                     case 0:
                        this.hudBuilder.append(blockX);
                        break;
                     case 1:
                        this.hudBuilder.append(blockY);
                        break;
                     case 2:
                        this.hudBuilder.append(blockZ);
                        break;
                     case 3:
                        this.hudBuilder.append(this.oneDecimalFormat.format(posX));
                        break;
                     case 4:
                        this.hudBuilder.append(this.oneDecimalFormat.format(posY));
                        break;
                     case 5:
                        this.hudBuilder.append(this.oneDecimalFormat.format(posZ));
                        break;
                     case 6:
                        this.hudBuilder.append(this.twoDecimalFormat.format(posX));
                        break;
                     case 7:
                        this.hudBuilder.append(this.twoDecimalFormat.format(posY));
                        break;
                     case 8:
                        this.hudBuilder.append(this.twoDecimalFormat.format(posZ));
                        break;
                     case 9:
                        // The arithmetic shift gives the chunk index and the mask gives the offset
                        // inside it. For example, block -1 is in chunk -1 at offset 15.
                        this.hudBuilder.append(blockX >> 4);
                        break;
                     case 10:
                        this.hudBuilder.append(blockY >> 4);
                        break;
                     case 11:
                        this.hudBuilder.append(blockZ >> 4);
                        break;
                     case 12:
                        this.hudBuilder.append(blockX & 15);
                        break;
                     case 13:
                        this.hudBuilder.append(blockY & 15);
                        break;
                     case 14:
                        this.hudBuilder.append(blockZ & 15);
                        break;
                     case 15:
                        // Appends nothing when the player is not flying and fly is disabled.
                        if(playerFlying) {
                           this.hudBuilder.append("Flying [speed: ").append((int)(flySpeed*100)).append("%]");
                        } else if(flyEnabled) {
                           this.hudBuilder.append("Fly enabled");
                        }
                        break;
                     case 16:
                        long time = this.getWorldTime();
                        // The 6000 offset makes time 0 read as 06:00; each hour spans 1000 ticks
                        // and each minute 1000/60 of them, so 18500 shows 12:30 AM.
                        time = (time + 6000L) % 24000L;
                        long minute = time % 1000L;
                        time /= 1000L;
                        this.hudBuilder.append(String.format("%02d:%02d", Long.valueOf(time % 12L == 0L?12L:time % 12L), Long.valueOf(minute * 60L / 1000L))).append(time >= 12L?" PM":" AM");
                        break;
                     case 17:
                        long time24 = this.getWorldTime();
                        // The 24-hour form uses the same offset: 13000 becomes 19000, which shows
                        // as 19:00.
                        time24 = (time24 + 6000L) % 24000L;
                        long minute24 = time24 % 1000L;
                        time24 /= 1000L;
                        this.hudBuilder.append(String.format("%02d:%02d", Long.valueOf(time24), Long.valueOf(minute24 * 60L / 1000L)));
                        break;
                     default:
                        this.appendCustomPlaceholder(this.hudBuilder, word, blockX, blockY, blockZ);
                     }
                  } else {
                     this.hudBuilder.append(word);
                  }
               }
            }

            if(this.drawLine(this.hudBuilder.toString(), y) > 3) {
               y += 9;
            }
         } else {
            y += 9;
         }
      }

   }

   protected static int floorInt(double value) {
      // A cast truncates toward zero, so negative fractions step down by one. For example, -0.5
      // casts to 0 and returns -1, while 2.7 returns 2.
      int intValue = (int)value;
      return value < intValue ? intValue - 1 : intValue;
   }

   /**
    * The abstract hooks are supplied by the subclass loaded at class initialization.
    */
   protected abstract long getWorldTime();

   protected abstract void appendCustomPlaceholder( StringBuilder output,  String token, int blockX, int blockY, int blockZ);

   protected abstract int drawLine( String text, int y);

   protected abstract void refreshOverlay();

   static {
      try {
         // Loaded by name through XRayCore's own class loader. Any failure aborts class
         // initialization, so every later use of XRayCore fails too.
         instance = ( XRayCore )XRayCore.class.getClassLoader().loadClass("XRay1151").newInstance();
      } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
         throw new RuntimeException("XRay initialization failed", e);
      }
   }
}
