"""CalreBex Linux tray helper.

DesktopTrayManager starts it as `python3 -u calrebex_tray.py <icon.png>` and talks to it by lines:
  stdout: OPEN, LOCK, SYNC, ABOUT, QUIT - one per menu item chosen; a click on the icon prints OPEN.
  stdin:  ICON <path> - show the PNG at <path> as the tray icon.
The helper ends when its stdin closes, so it never outlives the program that started it.
Needs PyGObject with GTK 3 (Debian: python3-gi gir1.2-gtk-3.0) and a tray host on the display.
"""
import signal
import sys
import threading
import warnings

import gi

gi.require_version("Gtk", "3.0")
from gi.repository import GLib, Gtk  # noqa: E402

# Gtk.StatusIcon is deprecated in GTK 3 but is what XEmbed tray hosts show; keep stderr quiet.
warnings.filterwarnings("ignore", category=DeprecationWarning)


def say(command):
    print(command, flush=True)


def build_menu():
    # Same items and order as the AWT tray menu in DesktopTrayManager; None is a separator.
    menu = Gtk.Menu()
    for entry in (("Open CalreBex", "OPEN"), None, ("Lock Vault", "LOCK"), ("Sync Now", "SYNC"),
                  None, ("About", "ABOUT"), None, ("Quit", "QUIT")):
        if entry is None:
            menu.append(Gtk.SeparatorMenuItem())
            continue
        item = Gtk.MenuItem(label=entry[0])
        item.connect("activate", lambda _item, command=entry[1]: say(command))
        menu.append(item)
    menu.show_all()
    return menu


def read_commands(icon):
    # A reader thread rather than a main-loop watch, so lines that arrive together are all handled.
    for line in sys.stdin:
        line = line.strip()
        if line.startswith("ICON "):
            GLib.idle_add(icon.set_from_file, line[5:])
    GLib.idle_add(Gtk.main_quit)


def main():
    signal.signal(signal.SIGINT, signal.SIG_DFL)
    signal.signal(signal.SIGTERM, signal.SIG_DFL)
    icon = Gtk.StatusIcon.new_from_file(sys.argv[1])
    icon.set_title("CalreBex")
    icon.set_tooltip_text("CalreBex")
    menu = build_menu()
    # Left click opens the window; right click shows the menu.
    icon.connect("activate", lambda _icon: say("OPEN"))
    icon.connect("popup-menu", lambda i, button, time: menu.popup(None, None, Gtk.StatusIcon.position_menu,
                                                                  i, button, time))
    threading.Thread(target=read_commands, args=(icon,), daemon=True).start()
    Gtk.main()


if __name__ == "__main__":
    main()
