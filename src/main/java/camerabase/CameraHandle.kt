package camerabase

/** A camera whose frames feed a surface node. */
interface CameraHandle

interface ScopeOwner
