package camerainfo

/** Where a camera's characteristics come from. */
interface CharacteristicsSource
