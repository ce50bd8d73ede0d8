package com.belritec.poc.diagnostics

import androidx.core.content.FileProvider

/** FileProvider through which the staged diagnostics file is shared. */
class DiagnosticsFileProvider : FileProvider()
