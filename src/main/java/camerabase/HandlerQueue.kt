package camerabase

import java.util.concurrent.Executor

/** A task queue on which channel handlers can be installed. */
interface HandlerQueue : Executor
