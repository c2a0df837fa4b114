package loader

/** A part of the native library loader: kind 4 loads, kind 3 installs. */
class LibraryHelper(val kind: Int)
