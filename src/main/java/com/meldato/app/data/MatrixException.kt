package com.meldato.app.data

/** Error de Matrix con un texto para mostrar. */
class MatrixException(message: String) : Exception(message)
