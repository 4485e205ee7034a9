/*
 * Presents a Swing window that lists Minecraft versions and third-party launcher instances found
 * on disk, then installs or updates XRay in the entry the user picks. A VersionLoader SwingWorker
 * scans the disk off the event thread and builds Version records, whose xrayed and non-standard
 * flags come from game arguments or from jars found in mod folders; its done() fills the combo box
 * and enables the buttons. The button handlers send each choice down one of four paths: swapping
 * jars in mod folders, rewriting an existing version JSON, writing a new inheriting version JSON,
 * or writing a transformed copy of the game jar. Every path copies this installer's own jar, and
 * new profiles are registered in launcher_profiles.json. Utils holds the shared directory,
 * jar-scan and ISO date helpers.
 */
package net.belrivex.installer;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import net.belrivex.loader.MinecraftVersion;
import net.belrivex.loader.XRayClassTransformer;

public class XRayInstaller
{
	private final JFrame frame;
	/**
	 * Holds the "Loading profiles..." placeholder string until VersionLoader.done() replaces it
	 * with Version entries, so code reading the selection must account for that item type.
	 */
	private final JComboBox comboBox = new JComboBox();
	private final JButton installButton = new JButton("Install");
	private final JButton updateAllButton = new JButton("Update all");
	/**
	 * Number of listed entries flagged as xrayed, recounted in done(); the install handler offers
	 * a bulk update only when it exceeds one, and the update-all button is enabled only when it is
	 * above zero.
	 */
	private int xrayCount = 0;

	private XRayInstaller()
	{
		final JPanel formPanel = new JPanel(new GridLayout(0, 1, 0, 1));
		formPanel.add(new JLabel("Select the profile you want to install XRay into:"));
		formPanel.add(comboBox);

		final JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 2, 0));
		buttonPanel.add(updateAllButton);
		buttonPanel.add(installButton);

		final JPanel contentPanel = new JPanel(new BorderLayout(0, 6));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 12, 12, 12));
		contentPanel.add(formPanel, BorderLayout.CENTER);
		contentPanel.add(buttonPanel, BorderLayout.PAGE_END);

		frame = new JFrame("XRay v68-1151");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
		frame.setAlwaysOnTop(true);
		frame.setIconImage(Toolkit.getDefaultToolkit().createImage(XRayInstaller.class.getResource("favicon.png")));
		frame.setContentPane(contentPanel);
		frame.getRootPane().setDefaultButton(installButton);

		// Both buttons stay disabled until done() has replaced the placeholder with Version items,
		// so the handlers' casts to Version only meet loaded entries; if loading fails they stay
		// disabled.
		installButton.setEnabled(false);
		updateAllButton.setEnabled(false);
		comboBox.addItem("Loading profiles...");
		comboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Selecting the placeholder string also fires this listener, hence the type check
				// before relabelling the button.
				if (comboBox.getSelectedItem() instanceof Version)
				{
					final Version version = (Version)comboBox.getSelectedItem();
					installButton.setText(version.isXrayed() ? "Update" : "Install");
				}
			}
		});
		installButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				final Version version = (Version)comboBox.getSelectedItem();
				try
				{
					// Mod-folder installs are checked first: they are always updated by swapping
					// jars, never by editing version JSON.
					if (version.isNonStandardInstallation())
						updateNonStandardInstall(version);
					else if (version.isXrayed())
					{
						// With two or more xrayed entries the user can update them all (Yes), only
						// this one (No), or abort with Cancel or by closing the dialog.
						if (xrayCount > 1)
						{
							final int result = JOptionPane.showConfirmDialog(frame, "It appears you have XRay installed in more than one profile.\n" +
									"Would you like to update all XRay profiles?", "Update all?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
							switch (result)
							{
							case JOptionPane.YES_OPTION:
								updateXrayedInstalls();
								break;
							case JOptionPane.NO_OPTION:
								updateVersionLibraries(version);
								break;
							default:
								return;
							}
						}
						else
							updateVersionLibraries(version);
					}
					else
					{
						// A plain game version, whose id is its own base version, is never edited
						// in place; a new inheriting profile is created instead.
						if (version.isVersionIdSameAsInherited())
						{
							if (!createXrayProfile(version))
								return;
						}
						else
						{

							// Ids containing "labymod" in any case take the jar-patching path,
							// which writes a transformed copy of the game jar into a new profile.
							if (version.getVersionId().toLowerCase().contains("labymod"))
							{
								if (!patchInstalledVersion(version))
									return;
							}else{
								final String[] actions = { "Create a new profile", "Install into " + version.getVersionId(), "Cancel" };
								final int result = JOptionPane.showOptionDialog(frame, "<html><p>Would you like to create a new profile for XRay, or install XRay " +
										"directly into " + version.getVersionId() + "?<p>If you choose to create a new profile, the existing profile will be left as is.</html>", frame.getTitle(), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, actions, null);
								// showOptionDialog returns the index of the chosen action, so
								// YES_OPTION (0) is "Create a new profile" and NO_OPTION (1) is
								// "Install into"; Cancel (2) and closing the dialog (-1) both end
								// without a message.
								switch (result)
								{
								case JOptionPane.YES_OPTION:
									if (!createXrayProfile(version))
										return;
									break;
								case JOptionPane.NO_OPTION:
									updateVersionLibraries(version);
									// Installing in place also adds a launcher profile pointing at
									// the existing version id.
									addLauncherProfile(version.getVersionId());
									break;
								default:
									return;
								}
							}

						}
					}
					// Reached only when no branch above returned early, so the success message and
					// the window close follow a completed install.
					JOptionPane.showMessageDialog(frame, "XRay has been installed/updated successfully!", frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
					frame.setVisible(false);
					frame.dispose();
				}
				catch (final Throwable t)
				{
					// Any failure, runtime errors included, keeps the window open and shows the
					// error's toString, so the user can try again.
					t.printStackTrace();
					JOptionPane.showMessageDialog(frame, t.toString(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		updateAllButton.addActionListener(new ActionListener()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				try
				{
					updateXrayedInstalls();
					JOptionPane.showMessageDialog(frame, "XRay has been updated successfully!", frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
					frame.setVisible(false);
					frame.dispose();
				}
				catch (final Throwable t)
				{
					JOptionPane.showMessageDialog(frame, t.toString(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// The scan runs on a SwingWorker thread; the constructor returns before any version is
		// listed.
		new VersionLoader().execute();
	}

	/**
	 * Scans the standard versions directory and two third-party launcher layouts in the
	 * background, then hands the sorted list to done() on the event thread.
	 */
	final class VersionLoader extends SwingWorker<List<Version>, Version>
	{
		@Override
		protected List<Version> doInBackground()
		{
			final List<Version> versions = new ArrayList<>();

			// This entry is added first, so a versions/1.15.1 folder with the same id is later
			// dropped by the contains check; it is never completed, so it never counts as xrayed.
			versions.add(new Version("1.15.1", "2019-12-17T20:35:00.000Z"));

			// Versions in the launcher's versions directory, each described by its <name>/<name>.json.
			for (final File versionPath : Utils.getFiles(new File(Utils.getMcDirectory(), "versions")))
			{
				// Each folder is expected to hold <name>/<name>.json; folders without it, with
				// JSON lacking id or releaseTime, or with an undetectable base version throw and
				// are skipped by the catch below.
				final File versionJson = new File(versionPath, versionPath.getName() + ".json");
				try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(versionJson), "UTF-8"))
				{
					final JsonObject versionJsonFile = new JsonParser().parse(reader).getAsJsonObject();
					final String versionName = versionJsonFile.get("id").getAsString();
					final String quotedTime = versionJsonFile.get("releaseTime").getAsString();
					final String inheritedVersion = resolveMinecraftVersion(versionJsonFile);

					if (MinecraftVersion.supportedVersions.contains(inheritedVersion))
					{
						final Version version = new Version(versionName, inheritedVersion, quotedTime);
						// Only an object-form "arguments" with a "game" entry is inspected; the
						// JSON text of that entry is what completeVersion searches for xray and
						// loader tweaker names.
						final JsonElement argumentsElement = versionJsonFile.get("arguments");
						if (argumentsElement != null && argumentsElement.isJsonObject())
						{
							final JsonObject arguments = argumentsElement.getAsJsonObject();
							final JsonElement gameArguments = arguments.get("game");
							if (gameArguments != null)
								version.completeVersion(gameArguments.toString());
						}
						// equals compares version ids only, so an entry whose id is already listed
						// is dropped.
						if (!versions.contains(version))
							versions.add(version);
					}
				}
				catch (final Exception ignored) { }
			}

			/*
			 * Technic modpacks. The Technic data directory defaults to .technic next to the
			 * minecraft directory, unless settings.json names another one.
			 */
			File technicDir = new File(Utils.getMcDirectory().getParentFile(), ".technic");
			final File technicSettings = new File(technicDir, "settings.json");
			// The modpack scan sits inside this try, so any failure to open or parse settings.json
			// skips every modpack.
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(technicSettings), "UTF-8"))
			{
				final JsonObject settings = new JsonParser().parse(reader).getAsJsonObject();
				if (settings.has("directory"))
					technicDir = new File(settings.get("directory").getAsString());
				for (File modpackPath : Utils.getFiles(new File(technicDir, "modpacks")))
				{
					try
					{
						// The game version is read from each modpack's bin/minecraft.jar; a
						// missing or unreadable jar skips only that modpack.
						String minecraftVersion = MinecraftVersion.readFromJar(new File(modpackPath, "bin/minecraft.jar"));
						if (MinecraftVersion.supportedVersions.contains(minecraftVersion))
						{
							String versionName = modpackPath.getName();
							// A displayName from assets/packs/<folder>/cache.json replaces the
							// folder name when present; any failure here keeps the folder name.
							final File cacheJson = new File(technicDir, "assets/packs/" + modpackPath.getName() + "/cache.json");
							try (final InputStreamReader cacheReader = new InputStreamReader(new FileInputStream(cacheJson), "UTF-8"))
							{
								final JsonObject cacheJsonObject = new JsonParser().parse(cacheReader).getAsJsonObject();
								if (cacheJsonObject.has("displayName"))
									versionName = cacheJsonObject.get("displayName").getAsString();
							}
							catch (final Exception ignored) { }
							// Modpack entries get a zero Date as release time and are marked
							// non-standard, so installing into them only swaps jars in their mod
							// folder.
							final Version version = new Version("[Technic] " + versionName, minecraftVersion, new Date(0));
							version.forceNonStandardInstallation();
							// Version 1.5.2 uses a coremods folder and every other version uses
							// mods; completeNonStandardVersion then sets xrayed from the jars
							// found there.
							version.completeNonStandardVersion(new File(modpackPath, minecraftVersion.equals("1.5.2") ? "coremods" : "mods"));
							versions.add(version);
						}
					}
					catch (final Exception ignored) { }
				}
			}
			catch (final Exception ignored) { }

			/*
			 * ATLauncher instances. The instances directory is found through the "location"
			 * property of .atlauncher/atlauncher.conf next to the minecraft directory.
			 */
			File atlauncherConf = new File(Utils.getMcDirectory().getParentFile(), ".atlauncher/atlauncher.conf");
			try (InputStream atlauncherConfStream = new FileInputStream(atlauncherConf))
			{
				
					final Properties atlauncherProps = new Properties();
					atlauncherProps.load(atlauncherConfStream);
					final String atlauncherPath;
					// Without a location property no instance is scanned.
					if ((atlauncherPath = atlauncherProps.getProperty("location")) != null)
					{
						for (File instancePath : Utils.getFiles(new File(atlauncherPath, "instances")))
						{
							final File instanceJson = new File(instancePath, "instance.json");
							try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(instanceJson), "UTF-8"))
							{
								final JsonObject instanceJsonObject = new JsonParser().parse(reader).getAsJsonObject();
								// Instances lacking either field are rejected by throwing into the
								// catch below, which skips just that instance.
								if (!instanceJsonObject.has("name") || !instanceJsonObject.has("minecraftVersion"))
									throw new JsonParseException("instance.json missing required objects");
								final String minecraftVersion = instanceJsonObject.get("minecraftVersion").getAsString();
								if (MinecraftVersion.supportedVersions.contains(minecraftVersion))
								{
									final Version version = new Version("[ATL] " + instanceJsonObject.get("name").getAsString(), minecraftVersion, new Date(0));
									version.forceNonStandardInstallation();
									version.completeNonStandardVersion(new File(instancePath, minecraftVersion.equals("1.5.2") ? "coremods" : "mods"));
									versions.add(version);
								}
							}
							catch (final Exception ignored) { }
						}
					}
				
			}
			catch (final Exception ignored) { }

			Collections.sort(versions);
			return versions;
		}

		@Override
		protected void done()
		{
			xrayCount = 0;
			comboBox.removeAllItems();
			try
			{
				// get() rethrows any failure from doInBackground; the catch then leaves the combo
				// box empty and both buttons disabled.
				for (final Version v : get())
				{
					comboBox.addItem(v);
					if (v.isXrayed())
						xrayCount++;
				}
				installButton.setEnabled(true);
				updateAllButton.setEnabled(xrayCount > 0);
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Tries to resolve the Minecraft version by checking the JSON or JAR.
		 *
		 * @param versionJson The JSON object for the version.json
		 * @return The Minecraft version that this version is based on.
		 */
		private String resolveMinecraftVersion(final JsonObject versionJson)
		{
			// An inheritsFrom chain is followed file by file until a supported id is met; for
			// example, if 1.12.2 is supported, a profile inheriting from "Base" whose Base.json
			// inherits from "1.12.2" resolves to 1.12.2 after one recursive read.
			if (versionJson.has("inheritsFrom"))
			{
				final String inherited = versionJson.get("inheritsFrom").getAsString();
				if (MinecraftVersion.supportedVersions.contains(inherited))
					return inherited;

				final File inheritedPath = new File(Utils.getMcDirectory(), "versions/" + inherited + "/" + inherited + ".json");
				try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(inheritedPath), "UTF-8"))
				{
					return resolveMinecraftVersion(new JsonParser().parse(reader).getAsJsonObject());
				}
				catch (final IOException e)
				{
					// An unreadable parent yields its own unsupported id, which the caller's
					// supportedVersions check then filters out.
					return inherited;
				}
			}
			else // Fall back to the "jar" and "id" entries
			{
				// Without inheritsFrom, "jar" is tried before "id"; a supported name is returned
				// at once, otherwise the version is read from versions/<name>/<name>.jar and
				// returned even if unsupported, and a failed read moves on to the next key.
				for (final String key : new String[] { "jar", "id" })
				{
					if (versionJson.has(key))
					{
						final String inherited = versionJson.get(key).getAsString();
						if (MinecraftVersion.supportedVersions.contains(inherited))
							return inherited;

						try
						{
							return MinecraftVersion.readFromJar(
									new File(Utils.getMcDirectory(), "versions/" + inherited + "/" + inherited + ".jar"));
						}
						catch (final IOException ignored) { }
					}
				}
			}
			// Reached when neither key exists or both jar reads failed; the caller's catch then
			// skips the version.
			throw new RuntimeException("unable to detect minecraft version");
		}
	}

	/**
	 * One selectable entry: its id, the base game version it resolves to, and flags for whether
	 * XRay is already present and whether it is installed through a mod folder rather than version
	 * JSON. Every loader path that marks an entry non-standard also gives it a mod-folder path.
	 */
	public final class Version implements Comparable
	{
		private final String versionId;
		private final String inheritedVersionId;
		private final Date releaseTime;
		private boolean xrayed, nonStandardInstall;
		private File nonStandardPath;
		/**
		 * Raw JSON text of the game arguments, kept so completeNonStandardVersion can still honour
		 * an xray mention found there.
		 */
		private String completedVersion;

		/**
		 * Used for plain game versions, whose id is also their base version.
		 */
		Version(final String versionId, final String quotedTime)
		{
			this(versionId, versionId, quotedTime);
		}

		Version(final String versionId, final String inheritedVersionId, final String quotedTime)
		{
			// Release times are parsed from ISO text; a malformed string throws
			// JsonParseException, which drops the entry in the loader.
			this(versionId, inheritedVersionId, Utils.parseIsoDate(quotedTime));
		}

		Version(final String versionId, final String inheritedVersionId, final Date releaseTime)
		{
			this.versionId = versionId;
			this.inheritedVersionId = inheritedVersionId;
			this.releaseTime = releaseTime;
		}

		public void completeVersion(final String completedVersion)
		{
			this.completedVersion = completedVersion;
			// Any case-insensitive "xray" in the argument text marks the entry as already
			// installed, for example a --tweakClass value naming XRayTweaker.
			xrayed = completedVersion.toLowerCase().contains("xray");
			// Loader tweaker names in the arguments make the install non-standard, and each such
			// case below picks the mod folder whose jars are swapped.
			final boolean isForge = completedVersion.contains("FMLTweaker") || completedVersion.contains("net.minecraftforge.legacy");
			final boolean isLiteLoader = completedVersion.contains("LiteLoaderTweaker");
			nonStandardInstall = (isForge || isLiteLoader);
			if (isForge)
			{
				// These loader installs use the shared mods folder, or coremods for 1.5.2; the
				// LiteLoaderTweaker case uses mods/<base version>, e.g. mods/1.12.2.
				if (inheritedVersionId.equals("1.5.2"))
					this.completeNonStandardVersion(new File(Utils.getMcDirectory(), "coremods"));
				else
					this.completeNonStandardVersion(new File(Utils.getMcDirectory(), "mods"));
			}
			else if (isLiteLoader)
				this.completeNonStandardVersion(new File(new File(Utils.getMcDirectory(), "mods"), inheritedVersionId));
		}

		public String getInheritedVersionId()
		{
			return inheritedVersionId;
		}

		public void forceNonStandardInstallation()
		{
			nonStandardInstall = true;
		}

		public boolean isNonStandardInstallation()
		{
			return nonStandardInstall;
		}

		public void completeNonStandardVersion(final File nonStandardPath)
		{
			this.nonStandardPath = nonStandardPath;
			// xrayed is recomputed here, keeping an argument-based match and adding a jar scan: a
			// folder already named after the base version (mods/1.12.2) is scanned alone,
			// otherwise both the folder and its <base version> subfolder are, e.g. mods and
			// mods/1.12.2.
			xrayed = (this.completedVersion != null && this.completedVersion.toLowerCase().contains("xray")) ||
					(this.nonStandardPath.getName().equals(inheritedVersionId) ?
							Utils.findXrayJars(this.nonStandardPath).size() > 0 :
							Utils.findXrayJars(this.nonStandardPath).size() > 0 ||
							Utils.findXrayJars(new File(this.nonStandardPath, inheritedVersionId)).size() > 0);
		}

		public File getNonStandardDirectory()
		{
			return nonStandardPath;
		}

		public String getVersionId()
		{
			return versionId;
		}

		public Date getReleaseTime()
		{
			return releaseTime;
		}

		public boolean isXrayed()
		{
			return xrayed;
		}

		public boolean isVersionIdSameAsInherited()
		{
			return versionId.equals(inheritedVersionId);
		}

		/**
		 * Needs the mod folder to be set; it is only called for non-standard entries, which always
		 * have one.
		 */
		public boolean isNonStandardDirectorySameAsInherited()
		{
			return nonStandardPath.getName().equals(inheritedVersionId);
		}

		@Override
		public String toString()
		{
			return versionId;
		}

		@Override
		public boolean equals(final Object o)
		{
			// Identity is the version id alone, which is what the loader's duplicate check relies
			// on.
			return o instanceof Version ? ((Version)o).versionId.equals(versionId) : false;
		}

		@Override
		public int compareTo(final Object o)
		{
			return equals(o) ? 0 : 1;
		}
	}

	public static final class Utils
	{
		/**
		 * isoSecondFormat keeps the JVM default zone and writes an offset such as +01:00, while
		 * isoMillisFormat is pinned to UTC, so its output ends in Z.
		 */
		private static final DateFormat isoSecondFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		private static final DateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
		static
		{
			isoMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * Gets the location of the current minecraft directory
		 *
		 * @return The located directory.
		 */
		public static File getMcDirectory()
		{
			// Windows uses %APPDATA% with the home directory as fallback, macOS uses Application
			// Support, Linux and Unix names use ~/.minecraft, and any other system gets a
			// non-hidden minecraft folder in home.
			final String home = System.getProperty("user.home", ".");
			final String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("win"))
				return new File(System.getenv("APPDATA") != null ? System.getenv("APPDATA") : home, ".minecraft/");
			if (os.contains("mac"))
				return new File(home, "Library/Application Support/minecraft");
			if (os.contains("linux") || os.contains("unix"))
				return new File(home, ".minecraft/");
			return new File(home, "minecraft/");
		}

		/**
		 * Checks if the profile named <code>id</code> already exists.
		 *
		 * @param id The launcher_profiles.json ID.
		 * @return true if the profile was located, false if it was not.
		 */
		public static boolean isVersionAlreadyExisting(final String id)
		{
			// Existence is tested on the versions/<id> folder, which is where a new profile's
			// version JSON would be written.
			return new File(Utils.getMcDirectory(), "versions/" + id).exists();
		}

		public static Collection<File> getFiles(final File directory)
		{
			// Lists only direct children, directories included; a missing or unreadable directory
			// yields an empty collection.
			return getFiles(directory, new LinkedList<>(), false);
		}

		private static Collection<File> getFiles(final File directory, final Collection<File> files, final boolean recursive)
		{
			// listFiles returns null for a non-directory or on an I/O error, which is treated as
			// having no entries.
			final File[] fileArray = directory.listFiles();
			if (fileArray != null)
			{
				for (final File file : fileArray)
				{
					if (file.isDirectory())
					{
						files.add(file);
						if (recursive)
							getFiles(file, files, recursive);
					}
					else
						files.add(file);
				}
			}
			return files;
		}

		protected static List<File> findXrayJars(final File directory)
		{
			final List<File> files = new LinkedList<>();
			// Only direct children are scanned, so jars in subfolders are not found here; callers
			// that need mods/<base version> pass it separately.
			for (final File file : getFiles(directory))
			{
				if (!file.getName().endsWith(".jar") && !file.getName().endsWith(".litemod"))
					continue;
				// A jar counts as XRay when its manifest TweakClass names XRayForgeTweaker or
				// XRayTweaker; directories and files that fail to open as jars are ignored.
				try (final JarFile jar = new JarFile(file, false))
				{
					if (jar.getManifest() != null)
					{
						final String tweaker = jar.getManifest().getMainAttributes().getValue("TweakClass");
						if (tweaker != null && (tweaker.contains("XRayForgeTweaker") || tweaker.contains("XRayTweaker")))
							files.add(file);
					}
				}
				catch (final IOException ignored) { }
			}
			return files;
		}

		protected static JsonElement toJsonDate(final Date date)
		{
			return new JsonPrimitive(isoSecondFormat.format(date));
		}

		protected static JsonElement toJsonDateMillis(final Date date)
		{
			return new JsonPrimitive(isoMillisFormat.format(date));
		}

		protected static Date parseIsoDate(final String date)
		{
			// Second precision with an XXX offset is tried first, then fractional seconds with an
			// X zone, so text with .SSS fails the first pattern and is parsed by the second. The
			// lock on isoSecondFormat serializes parsing, since SimpleDateFormat instances keep
			// mutable state.
			synchronized (isoSecondFormat)
			{
				try
				{
					return isoSecondFormat.parse(date);
				}
				catch (final ParseException e)
				{
					try
					{
						return isoMillisFormat.parse(date);
					}
					catch (final ParseException e2)
					{
						throw new JsonParseException("Invalid date: " + date, e2);
					}
				}
			}
		}
	}

	/**
	 * Shared parser for the launcher and version JSON files read below.
	 */
	private static final JsonParser jsonParser = new JsonParser();

	/**
	 * Returns a library JSON object.
	 *
	 * @param notation The Maven notation String, ie org.example:example:1.0
	 */
	private static JsonObject newLibraryEntry(final String notation)
	{
		// Only the name is written; by Maven layout it maps to the libraries paths the copy
		// methods fill, e.g. net.belrivex:xray:68-1151 to
		// net/belrivex/xray/68-1151/xray-68-1151.jar.
		final JsonObject object = new JsonObject();
		object.addProperty("name", notation);
		return object;
	}

	private static void addLauncherProfile(final String versionId) throws IOException
	{
		final File lpFile = new File(Utils.getMcDirectory(), "launcher_profiles.json");
		try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(lpFile), "UTF-8"))
		{
			final JsonObject root = jsonParser.parse(reader).getAsJsonObject();
			// The reader is closed before the same file is reopened for writing below; the close
			// done later by try-with-resources then has no further effect.
			reader.close();
			// Without a profiles object the file is left untouched and no profile is added.
			if (root.has("profiles"))
			{
				JsonWriter writer = null;
				try
				{
					final JsonObject newProfile = new JsonObject();
					newProfile.addProperty("name", versionId);
					newProfile.addProperty("type", "custom");
					newProfile.add("created", Utils.toJsonDateMillis(new Date()));
					newProfile.addProperty("lastVersionId", versionId);

					final StringBuilder hashBuilder = new StringBuilder();
					// The key is the 32-character hex MD5 of the profile's JSON, which includes
					// the creation time, so profiles with the same name created at different times
					// get different keys.
					for (final byte b : MessageDigest.getInstance("MD5").digest(newProfile.toString().getBytes("UTF-8")))
						hashBuilder.append(String.format("%02x", b));
					final String uuid = hashBuilder.toString();

					root.getAsJsonObject("profiles").add(uuid, newProfile);

					// The whole parsed tree, with every existing profile, is written back over the
					// same file.
					writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(lpFile), "UTF-8"));
					writer.setIndent("  ");
					Streams.write(root, writer);
				}
				finally
				{
					if (writer != null)
						writer.close();
				}
			}
		}
		catch (final NoSuchAlgorithmException e)
		{
			// A missing MD5 algorithm is rethrown as IOException to fit the callers' throws
			// clauses.
			throw new IOException(e);
		}
	}

	/**
	 * Copies xray.jar to the libraries directory
	 *
	 * @param gameDir The minecraft game directory
	 * @throws IOException if the file could not be created or copied.
	 */
	private static void copyXrayLibrary(final File gameDir) throws IOException
	{
		final File libraryPath = new File(gameDir, "libraries/net/belrivex/xray/68-1151/xray-68-1151.jar");
		// A leftover copy is deleted first; if the delete fails, the install stops with an
		// IOException before anything is copied.
		if (libraryPath.isFile() && !libraryPath.delete()) // delete old library path
			throw new IOException("Unable to delete the old XRay file: make sure Minecraft is not running.");

		// The code source location is where this class was loaded from, and its whole stream
		// becomes the XRay library.
		final URL sourcePath = XRayInstaller.class.getProtectionDomain().getCodeSource().getLocation(); // this file
		libraryPath.getParentFile().mkdirs();
		try (final ReadableByteChannel sourceChannel = Channels.newChannel(sourcePath.openStream()))
		{
			try (final FileOutputStream destStream = new FileOutputStream(libraryPath))
			{
				// transferFrom with Long.MAX_VALUE as count copies until the source stream ends.
				destStream.getChannel().transferFrom(sourceChannel, 0, Long.MAX_VALUE);
			}
		}
	}

	/**
	 * Copies launchwrapperdlb.jar to the libraries directory
	 *
	 * @param gameDir The minecraft game directory
	 * @throws IOException if the file could not be created or copied.
	 * @throws URISyntaxException if the location of this file is not a valid URI
	 */
	private static void copyLaunchwrapperLibrary(final File gameDir) throws IOException, URISyntaxException
	{
		final File libraryPath = new File(gameDir, "libraries/net/belrivex/launchwrapperdlb/2.2/launchwrapperdlb-2.2.jar");
		if (libraryPath.isFile() && !libraryPath.delete()) // delete old library path
			throw new IOException("Unable to delete the launchwrapper file: make sure Minecraft is not running.");

		final URL sourcePath = XRayInstaller.class.getProtectionDomain().getCodeSource().getLocation(); // this file
		// The location must convert to a file path for ZipFile, and the bundled
		// lib/launchwrapperdlb-2.2.jar entry is read from inside it.
		final ZipFile zip = new ZipFile(new File(sourcePath.toURI()));
		final InputStream zipStream = zip.getInputStream(zip.getEntry("lib/launchwrapperdlb-2.2.jar"));

		libraryPath.getParentFile().mkdirs();
		// Naming zip as a resource makes this try close it along with the channel.
		try (final ZipFile source = zip; final ReadableByteChannel sourceChannel = Channels.newChannel(zipStream))
		{
			try (final FileOutputStream destStream = new FileOutputStream(libraryPath))
			{
				destStream.getChannel().transferFrom(sourceChannel, 0, Long.MAX_VALUE);
			}
		}
	}

	/**
	 * Asks the user for a new profile name to create.
	 */
	private String promptProfileName(final Version version)
	{
		// Starting empty makes the first pass preset the default, e.g. 1.12.2-XRay for version
		// 1.12.2; after an empty entry the default is offered again.
		String profileName = "";
		while (true)
		{
			if (profileName.isEmpty()) // Preset the prompt with a default name.
				profileName = version.getVersionId() + "-XRay";

			profileName = (String)JOptionPane.showInputDialog(frame, "Enter a name for the new modded profile:", frame.getTitle(), JOptionPane.PLAIN_MESSAGE, null, null, profileName);

			// null means the dialog was cancelled or closed, which callers treat as an abort.
			if (profileName == null)
				return null;

			if (profileName.isEmpty())
				JOptionPane.showMessageDialog(frame, "Your new profile name cannot be empty.", frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
			else if (version.getVersionId().equalsIgnoreCase(profileName))
				JOptionPane.showMessageDialog(frame, "You must create a different profile than the one you are installing into.", frame.getTitle(), JOptionPane.PLAIN_MESSAGE);
			else if (Utils.isVersionAlreadyExisting(profileName))
			{
				final int result = JOptionPane.showConfirmDialog(frame, "<html><b>Warning: <u>" + profileName + "</u> already exists!</b><br>" +
						"If you continue this will be overwritten.<p>Are you sure you want to continue?</html>", "Overwrite?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				// No reopens the prompt with the same name, Cancel aborts, and Yes keeps the name,
				// whose existing version folder is then overwritten.
				if (result == JOptionPane.NO_OPTION)
					continue;
				if (result == JOptionPane.CANCEL_OPTION)
					return null;
				return profileName;
			}
			else
				return profileName;
		}
	}

	/**
	 * Replaces all XRay jars in a directory with the current jar.
	 *
	 * @param directory The directory to perform the jar replacement
	 * @param nothingIsOkay If true, nothing is written when the directory had no XRay jar
	 * @return If the current jar was written
	 */
	private static boolean replaceXrayJars(final File directory, final boolean nothingIsOkay) throws IOException
	{
		// Every XRay jar found is deleted before the copy, so the folder ends up with a single
		// xray-68-1151.jar. With nothingIsOkay true, a folder that had no XRay jar gets none; with
		// false, the jar is always written.
		final List<File> xrayJars = Utils.findXrayJars(directory);
		for (final File jar : xrayJars)
		{
			if (!jar.delete())
				throw new IOException("Unable to delete old XRay file: make sure Minecraft is not running.");
		}
		if (xrayJars.size() > 0 || !nothingIsOkay)
		{
			final URL sourcePath = XRayInstaller.class.getProtectionDomain().getCodeSource().getLocation(); // this file
			final File destPath = new File(directory, "xray-68-1151.jar");
			destPath.getParentFile().mkdirs();
			try (final ReadableByteChannel sourceChannel = Channels.newChannel(sourcePath.openStream()))
			{
				try (final FileOutputStream destStream = new FileOutputStream(destPath))
				{
					destStream.getChannel().transferFrom(sourceChannel, 0, Long.MAX_VALUE);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Replaces all XRay jars in a non-standard installation.
	 */
	private static void updateNonStandardInstall(final Version version) throws IOException
	{
		// Folder named after the base version (e.g. mods/1.12.2): it always receives the jar, and
		// its parent mods folder is refreshed only if it already held one.
		if (version.isNonStandardDirectorySameAsInherited())
		{
			replaceXrayJars(version.getNonStandardDirectory(), false);
			replaceXrayJars(version.getNonStandardDirectory().getParentFile(), true);
		}
		else
		{
			// Otherwise the <base version> subfolder is refreshed only if it held a jar, and the
			// folder itself then always gets the jar unless the subfolder did. E.g. a jar only in
			// mods/1.12.2 is replaced there and mods is left without one; with no jar anywhere,
			// the jar is written to mods.
			final boolean replaced = replaceXrayJars(new File(version.getNonStandardDirectory(), version.getInheritedVersionId()), true);
			replaceXrayJars(version.getNonStandardDirectory(), replaced);
		}
	}

	/**
	 * Creates a profile in Minecraft.
	 */
	private boolean createXrayProfile(final Version version) throws IOException, URISyntaxException
	{
		final String profileName = promptProfileName(version);
		if (profileName == null)
			return false;

		final JsonObject json = new JsonObject();
		final JsonArray libraries = new JsonArray();
		libraries.add(newLibraryEntry("net.belrivex:xray:68-1151"));
		libraries.add(newLibraryEntry("net.belrivex:launchwrapperdlb:2.2"));
		// Base versions starting with 1.5 or 1.6 also get the log4j 2.0-beta9 library entries.
		if (version.getInheritedVersionId().startsWith("1.5") || version.getInheritedVersionId().startsWith("1.6"))
		{
			libraries.add(newLibraryEntry("org.apache.logging.log4j:log4j-api:2.0-beta9"));
			libraries.add(newLibraryEntry("org.apache.logging.log4j:log4j-core:2.0-beta9"));
		}

		json.addProperty("id", profileName);
		json.add("time", Utils.toJsonDate(new Date()));
		json.add("releaseTime", Utils.toJsonDate(version.getReleaseTime()));
		json.addProperty("type", "release");
		final JsonArray gameArgs = new JsonArray();
		// --tweakClass tells the launch wrapper, set as mainClass below, to load XRay's tweaker
		// class.
		gameArgs.add("--tweakClass");
		gameArgs.add("net.belrivex.loader.XRayTweaker");
		final JsonObject arguments = new JsonObject();
		arguments.add("game", gameArgs);
		json.add("arguments", arguments);
		json.add("libraries", libraries);
		json.addProperty("mainClass", "net.minecraft.launchwrapper.Launch");
		json.addProperty("minimumLauncherVersion", 21);
		// jar points at the base version's game jar and inheritsFrom at the selected version,
		// while this JSON adds the libraries and arguments.
		json.addProperty("jar", version.getInheritedVersionId());
		json.addProperty("inheritsFrom", version.getVersionId());

		// Libraries are copied before any JSON is written, so a locked file aborts the install
		// before the version folder or launcher profile is created.
		copyXrayLibrary(Utils.getMcDirectory());
		copyLaunchwrapperLibrary(Utils.getMcDirectory());
		final File jsonPath = new File(Utils.getMcDirectory(), "versions/" + profileName + "/" + profileName + ".json");
		jsonPath.getParentFile().mkdirs();
		try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(jsonPath), "UTF-8")))
		{
			writer.setIndent("  ");
			Streams.write(json, writer);
		}

		addLauncherProfile(profileName);
		return true;
	}

	/**
	 * Writes the new XRay library to the Minecraft version and XRay library files
	 */
	private static void updateVersionLibraries(final Version version) throws IOException, URISyntaxException
	{
		final File jsonPath = new File(Utils.getMcDirectory(), "versions/" + version.getVersionId() + "/" + version.getVersionId() + ".json");
		final JsonObject json;
		try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(jsonPath), "UTF-8"))
		{
			json = jsonParser.parse(reader).getAsJsonObject();
		}

		// Both timestamps are rewritten, with releaseTime set to a fixed value parsed from ISO
		// text.
		json.add("time", Utils.toJsonDate(new Date()));
		json.add("releaseTime", Utils.toJsonDate(Utils.parseIsoDate("2019-12-17T20:35:00.000Z")));

		final JsonArray libraries = json.getAsJsonArray("libraries");
		boolean foundLog4jApi = false, foundLog4jCore = false;
		// remove(i--) steps back after a removal so the element shifted into slot i is examined
		// next; e.g. with [xray, launchwrapper, other], both leading entries are removed at i = 0
		// in turn.
		for (int i = 0; i < libraries.size(); i++)
		{
			final String[] name = libraries.get(i).getAsJsonObject().get("name").getAsString().split(":");
			// Entries are matched on the artifact part of "group:artifact:version", so every name
			// must contain at least one colon. Old launchwrapper (launchwrapperdlb included) and
			// xray entries go and the current ones are added below.
			if (name[1].toLowerCase().startsWith("launchwrapper") || name[1].equalsIgnoreCase("xray"))
				libraries.remove(i--);
			else if (name[1].equals("log4j-core"))
				foundLog4jCore = true;
			else if (name[1].equals("log4j-api"))
				foundLog4jApi = true;
		}
		libraries.add(newLibraryEntry("net.belrivex:xray:68-1151"));
		libraries.add(newLibraryEntry("net.belrivex:launchwrapperdlb:2.2"));
		// log4j entries are added only when missing, so repeated updates never add them twice.
		if (version.getInheritedVersionId().startsWith("1.5") || version.getInheritedVersionId().startsWith("1.6"))
		{
			if (!foundLog4jCore)
				libraries.add(newLibraryEntry("org.apache.logging.log4j:log4j-core:2.0-beta9"));
			if (!foundLog4jApi)
				libraries.add(newLibraryEntry("org.apache.logging.log4j:log4j-api:2.0-beta9"));
		}

		// The launch wrapper starts XRay through its tweak class, added once to the game arguments.
		final JsonObject arguments = json.has("arguments") ? json.getAsJsonObject("arguments") : new JsonObject();
		final JsonArray gameArgs = arguments.has("game") ? arguments.getAsJsonArray("game") : new JsonArray();
		// The check is a substring test on the array's JSON text, so any entry mentioning the
		// tweaker is enough.
		if (!gameArgs.toString().contains("net.belrivex.loader.XRayTweaker"))
		{
			gameArgs.add("--tweakClass");
			gameArgs.add("net.belrivex.loader.XRayTweaker");
		}
		// Writing back is needed for the cases where arguments or game were newly created above.
		arguments.add("game", gameArgs);
		json.add("arguments", arguments);
		json.addProperty("mainClass", "net.minecraft.launchwrapper.Launch");

		// The edited JSON is saved only after both library copies succeed, so a failed copy leaves
		// the version file unchanged.
		copyXrayLibrary(Utils.getMcDirectory());
		copyLaunchwrapperLibrary(Utils.getMcDirectory());
		try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(jsonPath), "UTF-8")))
		{
			writer.setIndent("  ");
			Streams.write(json, writer);
		}
	}

	/**
	 * Patches a version with XRay
	 */
	private boolean patchInstalledVersion(final Version version) throws IOException
	{
		final String profileName = promptProfileName(version);
		if (profileName == null)
			return false;

		// The XRay library is copied before the source JSON and jar are read.
		copyXrayLibrary(Utils.getMcDirectory());
		final File oldVersionJson = new File(Utils.getMcDirectory(), "versions/" + version.getVersionId() + "/" + version.getVersionId() + ".json");
		final JsonObject json;
		try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(oldVersionJson), "UTF-8"))
		{
			json = jsonParser.parse(reader).getAsJsonObject();
		}

		final File oldVersionJar = new File(Utils.getMcDirectory(), "versions/" + version.getVersionId() + "/" + version.getVersionId() + ".jar");
		final File jarPath = new File(Utils.getMcDirectory(), "versions/" + profileName + "/" + profileName + ".jar");

		// The dots of the normalized base version are removed to form a class name, e.g. a
		// normalized "1.8.9" gives XRay189; ClassReader loads it as a class resource and throws
		// IOException when absent, which stops the install before the new jar is written.
		final ClassReader reader = new ClassReader("XRay" + (MinecraftVersion.normalizeVersion(version.getInheritedVersionId()).replaceAll("\\.", "")));
		reader.accept(new XRayClassTransformer(null), 0);

		jarPath.getParentFile().mkdirs();
		// Every entry of the old game jar is streamed into versions/<profile>/<profile>.jar:
		// META-INF entries are dropped, classes are rewritten through XRayClassTransformer, and
		// other entries are copied byte for byte.
		try (final JarInputStream jis = new JarInputStream(new FileInputStream(oldVersionJar));
				final JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarPath)))
		{
			while (true)
			{
				final ZipEntry e = jis.getNextEntry();
				if (e == null)
					break;
				if (e.getName().startsWith("META-INF")) // Removes signatures
					continue;
				jos.putNextEntry(e);
				if (e.getName().endsWith(".class"))
				{
					final ClassReader classReader = new ClassReader(jis);
					// Passing the reader to ClassWriter lets ASM copy unchanged methods directly,
					// and flags 0 leaves frames and maximum stack and locals uncomputed.
					final ClassWriter writer = new ClassWriter(classReader, 0);
					classReader.accept(new XRayClassTransformer(writer), 0);
					jos.write(writer.toByteArray());
				}
				else
				{
					byte[] buf = new byte[8192];
					while (true)
					{
						final int r = jis.read(buf);
						if (r == -1)
							break;
						jos.write(buf, 0, r);
					}
				}
			}
		}

		// The copied JSON keeps every other field of the source version; only id, time and the
		// XRay library entry change.
		json.addProperty("id", profileName);
		json.add("time", Utils.toJsonDate(new Date()));
		final JsonArray libraries = json.getAsJsonArray("libraries");
		for (int i = 0; i < libraries.size(); i++)
		{
			final String[] name = libraries.get(i).getAsJsonObject().get("name").getAsString().split(":");
			// Only old xray entries are removed; unlike updateVersionLibraries, launchwrapper
			// entries are kept and none is added.
			if (name[1].equalsIgnoreCase("xray"))
				libraries.remove(i--);
		}
		libraries.add(newLibraryEntry("net.belrivex:xray:68-1151"));
		final File jsonPath = new File(Utils.getMcDirectory(), "versions/" + profileName + "/" + profileName + ".json");
		try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(jsonPath), "UTF-8")))
		{
			writer.setIndent("  ");
			Streams.write(json, writer);
		}

		addLauncherProfile(profileName);
		return true;
	}

	/**
	 * Updates every listed profile that already has XRay installed.
	 */
	private void updateXrayedInstalls() throws IOException, URISyntaxException
	{
		// Uses each entry's flags as loaded, without rescanning; each xrayed entry is updated by
		// jar swap or JSON rewrite, and the first failure stops the loop with earlier entries
		// already updated.
		for (int i = 0; i < comboBox.getItemCount(); i++)
		{
			final Version v = (Version)comboBox.getItemAt(i);
			if (v.isXrayed())
			{
				if (v.isNonStandardInstallation())
					updateNonStandardInstall(v);
				else
					updateVersionLibraries(v);
			}
		}
	}

	public void show()
	{
		frame.setVisible(true);
		frame.pack();
	}

	/**
	 * Runs the program
	 *
	 * @param args The program's arguments, not passed to anything else.
	 */
	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// Set look and feel to native (or cross platform)
				try
				{
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				}
				catch (final Throwable e)
				{
					try
					{
						UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
					}
					catch (final Throwable e2) { }
				}
				// Java versions reporting 1.6 or 1.7 get a warning before the window opens; the
				// installer still runs.
				if (System.getProperty("java.version").startsWith("1.6") || System.getProperty("java.version").startsWith("1.7"))
					JOptionPane.showMessageDialog(null, "It appears you are using Java version " + System.getProperty("java.version") + ".\n" +
							"This is a very old version of Java and will not be supported in the future. Strongly consider updating.", "Obsolete Java", JOptionPane.WARNING_MESSAGE);

				// Built on the event thread, since the constructor creates Swing components and
				// starts the loader.
				new XRayInstaller().show();
			}
		});
	}
}
