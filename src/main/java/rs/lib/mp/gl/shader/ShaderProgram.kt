/*
 * Loads a GLSL file from Android assets, builds an OpenGL ES program from it and sets its
 * uniforms. The constructor reads the asset and splits it at the first [FS] marker into vertex and
 * fragment source. It then calls compile, which prepends macro defines and a version header chosen
 * by the renderer's GL version. compile hands the result to recompile, which creates, links and
 * sets up the program. Each rebuild releases the old program first, so programId holds at most one
 * program, and it is 0 after release or a failed link. The setters write to whichever program is
 * current, so useProgram (or use) has to run first.
 */
package rs.lib.mp.gl.shader

import android.content.Context
import android.opengl.GLES20
import java.io.IOException
import rs.lib.mp.Log2
import rs.lib.mp.Config
import rs.lib.mp.Diagnostics
import rs.lib.mp.debug.Profiler
import rs.lib.mp.gl.StageRenderer

class ShaderProgram(context: Context, val renderer: StageRenderer, val filePath: String, macros: Set<String>) {

	private var programId = 0
	private var linked = false
	private val attribCount = 8
	private val textureCount = 8
	private var vertexSource: String
	private var fragmentSource: String
	var macros: Set<String>
		private set

	init {
		vertexSource = ""
		fragmentSource = vertexSource
		this.macros = macros
		try {
			val fileContent = readAsset(context, filePath)
			// Vertex and fragment sources are separated by an [FS] marker
			val parts = Regex("\\[FS]").split(fileContent, 2)
			// Without the marker both sources stay empty and nothing is compiled, so programId
			// stays 0.
			if (parts.size == 2) {
				vertexSource = parts[0]
				fragmentSource = parts[1]
				compile(macros)
			}
		}
		catch (e: IOException) {
			// A missing asset is logged and reported, not thrown, so the object exists with no
			// program.
			Log2.error("Can't find shader file: " + this.filePath)
			Diagnostics.put("fileName", this.filePath)
			Diagnostics.report(IllegalStateException("Can't find shader file"))
		}
	}

	/**
	 * Puts a space after each macro in the set's iteration order, so {A, B} gives "A B "; used in
	 * logs and diagnostics.
	 */
	fun getMacrosText(): String {
		var text = ""
		for (macro in macros) {
			text += "$macro "
		}
		return text
	}

	@Throws(IOException::class)
	private fun readAsset(context: Context, path: String): String {
		val stream = context.getAssets().open(path)
		val text = stream.readBytes().toString(Charsets.UTF_8)
		stream.close()
		return text
	}

	/**
	 * GL returns -1 for names the program lacks or has optimized away, and it ignores uniform
	 * calls at location -1; the warning appears only in debug mode.
	 */
	private fun getUniformLocation2(name: String): Int {
		val result = GLES20.glGetUniformLocation(programId, name)

		if (Config.debug && result < 0) {
			Log2.warn("getUniformLocation(): Uniform \"$name\" isn't valid for \"$filePath\"")
		}

		return result
	}

	/**
	 * Compiles one stage and attaches it to programId even when compilation fails, returning false
	 * then. Deleting the handle right after attaching only flags it, and GL frees it once the
	 * program is deleted.
	 */
	private fun compileShader(type: Int, source: String): Boolean {
		var result = true
		val buffers = IntArray(1)
		val handle = GLES20.glCreateShader(type)
		GLES20.glShaderSource(handle, source)
		GLES20.glCompileShader(handle)
		GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, buffers, 0)
		if (buffers[0] != GLES20.GL_TRUE) {
			val infoLog = GLES20.glGetShaderInfoLog(handle)
			val shaderType = if (type == GLES20.GL_VERTEX_SHADER) "Vertex" else "Fragment"
			Log2.error("$shaderType shader \"$filePath\" compilation failed:")
			Log2.error(infoLog)
			Diagnostics.put("fileName", filePath)
			Diagnostics.put("macros", getMacrosText())
			Diagnostics.report(IllegalStateException(infoLog))
			result = false
		}
		GLES20.glAttachShader(programId, handle)
		GLES20.glDeleteShader(handle)
		return result
	}

	private fun recompile(vertexSource: String, fragmentSource: String) {
		if (Config.debug) Profiler.mark("before Shader.recompile()")
		var error = false
		release()
		val buffers = IntArray(1)
		programId = GLES20.glCreateProgram()
		if (!compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)) error = true
		// Attribute bindings take effect only at link time, so they are set before glLinkProgram;
		// attribN gets location N for N from 0 to 7.
		var i = 0
		while (i < attribCount) {
			GLES20.glBindAttribLocation(programId, i, "attrib" + Integer.toString(i++))
		}
		if (!compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)) error = true

		// Link and check for errors
		GLES20.glLinkProgram(programId)
		GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, buffers, 0)
		if (buffers[0] != GLES20.GL_TRUE) {
			// A stage failure was already reported, so the link failure that follows it is not
			// reported again.
			if (!error) {
				val infoLog = GLES20.glGetProgramInfoLog(programId)
				Log2.error("Shader " + this.filePath + " linkage failed:")
				Log2.error(infoLog)
				Diagnostics.put("fileName", filePath)
				Diagnostics.put("macros", getMacrosText())
				Diagnostics.report(IllegalStateException(infoLog))
			}
			GLES20.glDeleteProgram(programId)
			programId = 0
			return
		}

		// Sampler uniforms can only be set on the current program. Here texN is pointed at texture
		// unit N once, and any sampler the shader lacks returns -1 and is skipped.
		useProgram()
		i = 0
		while (i < textureCount) {
			val location = GLES20.glGetUniformLocation(programId, "tex" + i)
			if (location >= 0) {
				GLES20.glUniform1i(location, i)
			}
			i++
		}
		GLES20.glUseProgram(0)
		// linked ends up true only when both stages compiled and the link succeeded.
		linked = !error
		if (Config.debug) Profiler.mark("Shader.recompile()")
	}

	fun useProgram() {
		GLES20.glUseProgram(programId)
	}

	/**
	 * Rebuilds from the sources kept at construction, so the macro set can be swapped at run time.
	 */
	fun compile(macros: Set<String>) {
		this.macros = macros
		Log2.info("Compiling shader " + this.filePath + " " + getMacrosText())
		val shaders = arrayOf(vertexSource, fragmentSource)
		// Prepend macro definitions
		var definitions = ""
		for (macro in macros) {
			val definition = "#define " + macro + "\n"
			definitions += definition
		}
		shaders[0] = definitions + shaders[0]
		shaders[1] = definitions + shaders[1]


		// #version must be the first line of GLSL source, so it is prepended last, above the other
		// defines and the macros. For version 3, attribute and varying become in/out and
		// gl_FragColor is routed to fragData_0. Otherwise texture and textureLod are mapped to
		// texture2D.
		if (this.renderer.glVersionCode == 3) {
			shaders[0] = "#define attribute in\n#define varying out\n" + shaders[0]
			shaders[1] = "#define varying in\n#define gl_FragColor fragData_0\n" + shaders[1]
			shaders[0] = "#version 300 es\n" + shaders[0]
			shaders[1] = "#version 300 es\n" + shaders[1]
		}
		else {
			shaders[1] = "#define texture texture2D\n#define textureLod texture2D\n" + shaders[1]
			shaders[0] = "#version 100\n" + shaders[0]
			shaders[1] = "#version 100\n" + shaders[1]
		}

		recompile(shaders[0], shaders[1])
	}

	/**
	 * Can be called repeatedly; when programId is already 0 it only resets the fields.
	 */
	fun release() {
		if (programId != 0) {
			GLES20.glDeleteProgram(programId)
		}
		programId = 0
		linked = false
	}

	fun setFloat(name: String, value: Float) {
		GLES20.glUniform1f(getUniformLocation2(name), value)
	}

	fun setInt(name: String, value: Int) {
		GLES20.glUniform1i(getUniformLocation2(name), value)
	}

	fun setMatrix2(name: String, value: FloatArray, count: Int) {
		GLES20.glUniformMatrix2fv(getUniformLocation2(name), count, false /* transpose */, value, 0 /* offset */)
	}

	fun setMatrix4(name: String, value: FloatArray, count: Int) {
		GLES20.glUniformMatrix4fv(getUniformLocation2(name), count, false /* transpose */, value, 0 /* offset */)
	}

	fun setVector2(name: String, value: FloatArray, count: Int) {
		GLES20.glUniform2fv(getUniformLocation2(name), count, value, 0)
	}

	fun setVector3(name: String, value: FloatArray, count: Int) {
		GLES20.glUniform3fv(getUniformLocation2(name), count, value, 0)
	}

	fun setVector4(name: String, value: FloatArray, count: Int) {
		GLES20.glUniform4fv(getUniformLocation2(name), count, value, 0)
	}

	// The same operations under the names that effects call.

	fun use() = useProgram()

	fun recompile(macros: Set<String>) = compile(macros)

	fun setUniform1i(name: String, value: Int) = setInt(name, value)

	fun setUniform2fv(name: String, value: FloatArray, count: Int) = setVector2(name, value, count)

	fun setUniform4fv(name: String, value: FloatArray, count: Int) = setVector4(name, value, count)

	fun setUniformMatrix2fv(name: String, value: FloatArray, count: Int) = setMatrix2(name, value, count)

	fun setUniformMatrix4fv(name: String, value: FloatArray, count: Int) = setMatrix4(name, value, count)
}
