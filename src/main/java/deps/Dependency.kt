package deps

interface Dependency
