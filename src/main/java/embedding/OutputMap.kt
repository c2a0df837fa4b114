package embedding

import app.resources.OutputConfig
import processing.SurfaceEdge

class OutputMap(initialCapacity: Int) : LinkedHashMap<OutputConfig, SurfaceEdge>(initialCapacity)
