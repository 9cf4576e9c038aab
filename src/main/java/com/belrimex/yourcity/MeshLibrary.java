/*
 * Keeps one vertex buffer for each MeshType. Callers append raw floats to a wrapper's verts, then
 * a single compile call uploads every buffer into a Mesh and drops the float arrays. Call compile
 * exactly once, before dispose, because verts is null afterwards and mesh is null until then.
 */
package com.belrimex.yourcity;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.utils.FloatArray;

import java.util.EnumMap;

public class MeshLibrary {

	public static enum MeshType {
		/**
		 * vertSize counts floats per vertex: 3 position plus 2 texture coordinates gives 5, and a
		 * second coordinate pair gives 7. The _D variants build non-static meshes.
		 */
		PT(5, false, true), PT_D(5, false, false), PTT(7, true, true), PTT_D(
				7, true, false);

		public int vertSize;
		public boolean tex1Enabled;
		public boolean isStatic;

		MeshType(int vertSize, boolean tex1Enabled, boolean isStatic) {
			this.vertSize = vertSize;
			this.tex1Enabled = tex1Enabled;
			this.isStatic = isStatic;
		}
	}

	public static class MeshWrapper {

		public Mesh mesh;
		public MeshType type;
		/**
		 * Must hold whole vertices of type.vertSize floats in the attribute order built in
		 * compile.
		 */
		public FloatArray verts;

		public MeshWrapper(MeshType type) {
			this.type = type;
			verts = new FloatArray();
		}

		public void compile() {
			final VertexAttribute[] attributes;
			if (!type.tex1Enabled) {
				attributes = new VertexAttribute[] {
						new VertexAttribute(Usage.Position, 3, "a_position"),
						new VertexAttribute(Usage.TextureCoordinates, 2,
								"a_texCoord") };
			} else {
				attributes = new VertexAttribute[] {
						new VertexAttribute(Usage.Position, 3, "a_position"),
						new VertexAttribute(Usage.TextureCoordinates, 2,
								"a_texCoord"),
						new VertexAttribute(Usage.TextureCoordinates, 2,
								"a_texCoord1")
				};
			}
			mesh = new Mesh(type.isStatic, verts.size, 0, attributes);
			mesh.setVertices(verts.items, 0, verts.size);
			// With auto-bind off, callers must bind and unbind the mesh themselves around drawing.
			mesh.setAutoBind(false);
			// Releases the CPU-side copy once the data is on the mesh.
			verts = null;
		}

	}

	private EnumMap<MeshType, MeshWrapper> meshes = new EnumMap<MeshType, MeshWrapper>(
			MeshType.class);

	public MeshLibrary() {
		for (MeshType type : MeshType.values())
			meshes.put(type, new MeshWrapper(type));
	}

	public MeshWrapper getMesh(MeshType type) {
		return meshes.get(type);
	}

	public void compile() {
		for (MeshWrapper m : meshes.values())
			m.compile();
	}

	public void dispose() {
		for (MeshWrapper m : meshes.values())
			m.mesh.dispose();
	}

}
