/*
 * Runs a Swing dialog over a local tachograph archive. It shows archived originals in a filterable
 * table, lets the user pick them by hash, and starts imports, integrity audits, technical reviews,
 * ZIP exports, backups and restores. Every long operation goes through task, which sets busy,
 * disables the controls, runs the work on a SwingWorker thread and hands the result back on the
 * event thread, where a success handler may start a further task. Event thread and workers share
 * only the busy, importing and reviewing flags, the two AtomicBoolean cancel flags, and progress
 * callbacks that post back with invokeLater. After any change to originals or selectedHashes,
 * updateControls must run so the buttons and the counter stay consistent.
 */
package es.rentatec.decatransportes.tachograph

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.WindowConstants
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.plaf.basic.BasicButtonUI
import javax.swing.table.AbstractTableModel
import kotlin.math.min

/**
 * Non-modal dialog with no owner frame, tied to one archive whose accountId and companyId label
 * the header, file names and package checks. It must be built on the event dispatch thread,
 * because init checks this and fails otherwise.
 */
class TachographArchiveWindow(
    private val archive: TachographArchive,
) : JDialog(null as Frame?, "RentaTec · Archivo de tacógrafo") {

    /**
     * Palette shared by the header, the buttons and the text areas. button() also switches between
     * these colours when a button's enabled state changes.
     */
    private val navy = Color(14, 36, 57)
    private val blue = Color(12, 96, 171)
    private val paper = Color(244, 247, 250)
    private val muted = Color(77, 97, 117)
    /**
     * Every button made by button() is registered here, so updateControls can enable or disable
     * all of them in one pass.
     */
    private val controls = mutableListOf<AbstractButton>()
    /**
     * True from the start of task until its worker's done() runs. While it is set, button actions,
     * table checkbox edits and window closing are refused.
     */
    internal var busy = false
    /**
     * Both flags are set just before the matching task starts and cleared in done(). They decide
     * whether the matching stop button is shown.
     */
    internal var importing = false
    /**
     * AtomicBoolean because the background import and the review loop read these flags while the
     * event thread sets them from the stop buttons.
     */
    private val importCancel = AtomicBoolean(false)
    private val reviewCancel = AtomicBoolean(false)
    /**
     * Kept so "Guardar informe del lote" can save the most recent import. That button stays
     * disabled while this is null.
     */
    private var lastImport: TachoBulkReport? = null
    /**
     * These four fields come from the same finished review and are read together by
     * saveTechnicalReport. Requested and Stopped record how many originals were asked for and
     * whether the user stopped the run.
     */
    private var lastTechnicalReview: List<Pair<TachoArchiveItem, TachoTechnicalReport>>? = null
    private var lastTechnicalReviewAt: Instant? = null
    private var lastTechnicalReviewRequested = 0
    private var lastTechnicalReviewStopped = false
    /**
     * The button sets the cancel flag and disables itself at once. updateControls keeps it
     * disabled while the flag stays set, so a second click cannot happen until the next import
     * clears the flag.
     */
    private val stopImport = JButton("Detener importación").apply {
        name = "archive.cancelImport"
        isEnabled = false
        isVisible = false
        addActionListener {
            importCancel.set(true)
            isEnabled = false
            message("Deteniendo al terminar el archivo actual. Los originales ya guardados se conservan.")
        }
    }
    private var importReportButton: JButton? = null
    private var technicalReviewButton: JButton? = null
    private var technicalReportButton: JButton? = null
    /**
     * Same pattern as stopImport, but for reviewSelection. The loop checks the flag only between
     * originals, so the one in progress is still finished and kept.
     */
    private val stopReview = JButton("Detener revisión técnica").apply {
        name = "archive.cancelTechnicalReview"
        isEnabled = false
        isVisible = false
        addActionListener {
            reviewCancel.set(true)
            isEnabled = false
            message("Se detendrá después del original en curso. Podrás guardar el informe parcial.")
        }
    }
    internal var reviewing = false
    /**
     * Full archive listing from the last successful archive.list(). The table shows only a
     * filtered view of it.
     */
    private var originals: List<TachoArchiveItem> = emptyList()
    /**
     * Selection is stored by hash, not by row index. Checks therefore survive refiltering, and
     * selections hidden by the current filter still count toward exports.
     */
    private val selectedHashes = LinkedHashSet<String>()

    private val query = JTextField(24).apply { name = "archive.search"
        accessibleContext.accessibleName = "Buscar original por titular, nombre o huella" }
    /**
     * These labels are compared as literal strings in refreshFilter and exportForInspection, so
     * renaming one here changes how filtering and the coverage warning behave.
     */
    private val type = JComboBox(arrayOf("Todos", "Conductores", "Vehículos", "Pendientes"))
    private val countLabel = JLabel("Cargando archivo…")
    private val status = JTextArea(3, 60).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        border = EmptyBorder(10, 12, 10, 12)
        background = paper
        foreground = navy
        name = "archive.status"
    }
    /**
     * Internal so the progress adapter classes built with this window can update it. Every update
     * from a worker is posted through invokeLater in progressAt or bulkProgress.
     */
    internal val progress = JProgressBar().apply {
        isStringPainted = true
        string = "Preparado"
    }
    private val tableModel = ArchiveTableModel()
    /**
     * The selection mode applies only to row highlight. Picking originals for export uses the
     * checkbox in column 0, which updates selectedHashes through the model.
     */
    private val table = JTable(tableModel).apply {
        name = "archive.table"
        rowHeight = 42
        fillsViewportHeight = true
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        tableHeader.reorderingAllowed = false
        tableHeader.preferredSize = Dimension(100, 34)
        setShowGrid(false)
        intercellSpacing = Dimension(0, 1)
        columnModel.getColumn(0).preferredWidth = 34
        columnModel.getColumn(0).maxWidth = 50
        columnModel.getColumn(1).preferredWidth = 240
        columnModel.getColumn(2).preferredWidth = 290
        columnModel.getColumn(3).preferredWidth = 155
        columnModel.getColumn(4).preferredWidth = 180
    }

    private var exportButton: JButton? = null
    private var inspectionButton: JButton? = null
    private var backupButton: JButton? = null
    private var auditButton: JButton? = null

    init {
        check(SwingUtilities.isEventDispatchThread())
        // Closing is taken over by the window listener below, so the dialog cannot be dismissed
        // while a copy or import is running.
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        // Sizes are capped by the usable screen area. For example, on a 1366×728 work area the
        // window opens at 1120×728 with a minimum of 930×680.
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        minimumSize = Dimension(min(930, screen.width), min(680, screen.height))
        size = Dimension(min(1120, screen.width), min(800, screen.height))
        setLocationRelativeTo(null)
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                // While busy, the close request is refused with a notice. Otherwise the dialog is
                // disposed.
                if (busy) {
                    JOptionPane.showMessageDialog(
                        this@TachographArchiveWindow,
                        "Hay una operación de archivo en curso. Ciérralo al terminar para no interrumpir una copia."
                    )
                } else {
                    dispose()
                }
            }
        })
        val panel = JPanel(BorderLayout())
        panel.background = Color.WHITE
        contentPane = panel

        contentPane.add(JPanel(BorderLayout(10, 8)).apply {
            background = navy; border = EmptyBorder(15, 25, 15, 25)
            add(JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
                add(JLabel("RENTATEC  /  TACÓGRAFO").apply {
                    foreground = Color(174, 231, 211); font = Font("Dialog", Font.BOLD, 12)
                })
                add(Box.createVerticalStrut(7))
                add(JLabel("Originales, copias y entrega documental").apply {
                    foreground = Color.WHITE; font = Font("Dialog", Font.BOLD, 25)
                })
                add(Box.createVerticalStrut(9))
                add(JLabel(
                    "Cuenta ${archive.accountId} · Empresa ${archive.companyId} · ARCHIVO LOCAL, SIN SERVIDOR"
                ).apply { foreground = Color(207, 223, 234); font = Font("Dialog", Font.PLAIN, 12) })
            }, BorderLayout.CENTER)
        }, BorderLayout.NORTH)

        // The three tabs are built once here. Each builder stores the buttons that updateControls
        // later switches individually.
        contentPane.add(JTabbedPane().apply {
            border = EmptyBorder(10, 20, 6, 20)
            font = Font("Dialog", Font.BOLD, 13)
            addTab("01  Originales", archivePanel())
            addTab("02  Copias y recuperación", backupPanel())
            addTab("03  Alcance y puesta en servicio", scopePanel())
        }, BorderLayout.CENTER)
        // Status area, stop buttons and progress bar are shared by every tab, so any operation
        // reports in the same place.
        contentPane.add(JPanel(BorderLayout(0, 7)).apply {
            background = Color.WHITE; border = EmptyBorder(0, 20, 15, 20)
            add(JScrollPane(status).apply {
                border = BorderFactory.createLineBorder(Color(220, 228, 235))
            }, BorderLayout.CENTER)
            add(stopImport, BorderLayout.NORTH)
            add(stopReview, BorderLayout.EAST)
            add(progress, BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)

        // Every edit to the search text and every change of type refilters the table right away.
        query.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent?) = refreshFilter()
            override fun removeUpdate(e: DocumentEvent?) = refreshFilter()
            override fun changedUpdate(e: DocumentEvent?) = refreshFilter()
        })
        type.addActionListener { refreshFilter() }
        // Initial load runs as a task, so all buttons stay disabled until the listing arrives. If
        // it fails, the status shows the error and originals stays empty.
        task("Abriendo archivo", { archive.list() }) { list ->
            originals = list
            refreshFilter()
            message(
                "${list.size} originales encontrados. No hay subida al servidor. " +
                    "Selecciona archivos para preparar un ZIP o crea una copia completa en la segunda pestaña."
            )
        }
    }

    private fun panel() = JPanel(BorderLayout(10, 10)).apply {
        background = Color.WHITE; border = EmptyBorder(10, 4, 4, 4)
    }

    private fun row() = JPanel(FlowLayout(FlowLayout.LEFT, 8, 5)).apply {
        background = Color.WHITE
    }

    private fun text(value: String, lines: Int = 3) = JTextArea(value, lines, 60).apply {
        isEditable = false; isFocusable = false; lineWrap = true; wrapStyleWord = true
        background = paper; foreground = muted; font = Font("Dialog", Font.PLAIN, 13)
        border = EmptyBorder(14, 14, 14, 14)
    }

    /**
     * Builds a styled button and registers it in controls. The action runs only when no task is
     * busy, which catches clicks that arrive before the disable takes effect.
     */
    private fun button(label: String, id: String, primary: Boolean = false, action: () -> Unit): JButton {
        val button = JButton(label)
        button.name = id
        button.font = Font("Dialog", Font.BOLD, 12)
        button.margin = Insets(7, 12, 7, 12)
        // BasicButtonUI lets the background and border set below show, rather than the
        // look-and-feel's own painting.
        button.ui = BasicButtonUI()
        button.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(if (primary) blue else Color(205, 217, 228)),
            EmptyBorder(8, 12, 8, 12)
        )
        button.background = if (primary) blue else Color.WHITE
        button.foreground = if (primary) Color.WHITE else navy
        button.isOpaque = true
        // Recolours on every enabled change, because updateControls toggles enabled often.
        // Disabled buttons take the paper/muted pair whatever their primary flag.
        button.addPropertyChangeListener("enabled") {
            button.background = when {
                !button.isEnabled -> paper
                primary -> blue
                else -> Color.WHITE
            }
            button.foreground = when {
                !button.isEnabled -> muted
                primary -> Color.WHITE
                else -> navy
            }
        }
        button.addActionListener { if (!busy) action() }
        controls += button
        return button
    }

    /**
     * Builds the first tab: import actions, audit and refresh, search and type filter, selection
     * helpers, the export and review actions, the table, and the counter.
     */
    private fun archivePanel() = panel().apply {
        add(JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Color.WHITE
            add(text(
                "Importa los originales descargados por tu equipo habitual: tarjeta de conductor o memoria del autocar. " +
                    "La tarjeta de empresa autoriza el acceso al tacógrafo del vehículo; no contiene el historial de la flota.",
                2
            ))
            add(row().apply {
                add(button("Importar archivos", "archive.import", primary = true) { importFiles(false) })
                add(button("Importar carpeta o unidad", "archive.importFolder", primary = true) { importFiles(true) })
            })
            add(row().apply {
                auditButton = button("Comprobar archivo", "archive.audit") { audit() }; add(auditButton)
                add(button("Actualizar lista", "archive.refresh") {
                    task("Actualizando", { archive.list() }) { list ->
                        originals = list; refreshFilter(); message("Lista actualizada.")
                    }
                })
                importReportButton = button("Guardar informe del lote", "archive.importReport") {
                    saveImportReport()
                }
                add(importReportButton)
            })
            add(row().apply {
                add(JLabel("Buscar")); add(query); add(type)
            })
            add(row().apply {
                // Adds only the rows now shown by the filter. Earlier selections stay selected, so
                // the set can grow across several filtered views.
                add(button("Seleccionar visibles", "archive.selectVisible") {
                    selectedHashes += tableModel.rows.map { it.hash }
                    tableModel.fireTableDataChanged(); updateControls()
                })
                // Adds every original in the archive, ignoring the current filter.
                add(button("Seleccionar todos los originales", "archive.selectAll") {
                    selectedHashes += originals.map { it.hash }
                    tableModel.fireTableDataChanged(); updateControls()
                })
                add(button("Quitar selección", "archive.clearSelection") {
                    selectedHashes.clear(); tableModel.fireTableDataChanged(); updateControls()
                })
            })
            add(row().apply {
                exportButton = button("ZIP documental", "archive.export", primary = true) { exportSelected() }
                add(exportButton)
                // The tooltip describes what the export step is expected to produce. This window
                // only passes the selection and a target folder to it.
                inspectionButton = button("ZIP para sede", "archive.inspection", primary = true) {
                    exportForInspection()
                }.apply { toolTipText =
                    "Sede de Transportes: conductores y vehículos separados, solo TGDs en raíz, hasta 10 MB por ZIP" }
                add(inspectionButton)
                technicalReviewButton = button("Verificar técnicamente selección", "archive.technicalReview") {
                    reviewSelection()
                }
                add(technicalReviewButton)
                technicalReportButton = button("Guardar informe técnico", "archive.technicalReport") {
                    saveTechnicalReport()
                }
                add(technicalReportButton)
            })
        }, BorderLayout.NORTH)
        add(JScrollPane(table), BorderLayout.CENTER)
        countLabel.border = EmptyBorder(7, 8, 5, 0); countLabel.foreground = muted
        add(countLabel, BorderLayout.SOUTH)
    }

    /**
     * Static help text plus the backup, verify and restore actions. Only the create-backup button
     * depends on the archive having originals.
     */
    private fun backupPanel() = panel().apply {
        val content = JPanel(); content.layout = BoxLayout(content, BoxLayout.Y_AXIS)
        content.background = Color.WHITE
        content.add(text(
            "COPIA COMPLETA DE ESTA CUENTA Y EMPRESA\n" +
                "Incluye todos los originales del archivo local y sus datos de procedencia. Guarda el ZIP en una unidad separada " +
                "y protegida. El programa vuelve a leer y comprobar el paquete antes de darlo por creado. No está cifrado.", 5
        ))
        content.add(row().apply {
            backupButton = button("Crear copia completa", "archive.backup", primary = true) { backup() }
            add(backupButton)
            add(button("Comprobar una copia", "archive.verifyBackup") { verifyBackup() })
            add(button("Restaurar una copia", "archive.restore") { restoreBackup() })
        })
        content.add(Box.createVerticalStrut(20))
        content.add(text(
            "RESTAURACIÓN SIN BORRAR LO EXISTENTE\n" +
                "Solo se aceptan copias de la misma cuenta y empresa. Antes de restaurar se revisan el paquete entero y los " +
                "originales ya existentes. Se conservan el origen y la fecha de archivo, y los duplicados no se añaden otra vez. " +
                "Un fallo de disco puede dejar una restauración parcial: se informa y puede repetirse sin sobrescribir originales.", 6
        ))
        content.add(Box.createVerticalStrut(16))
        content.add(text(
            "Límites de esta herramienta: 10.000 originales y 2 GiB de datos por paquete. Una copia creada desde este módulo " +
                "cubre únicamente el archivo de tacógrafo de la empresa abierta, no toda la base de datos del ERP. No hay borrado " +
                "automático ni reemplazo de originales.", 4
        ))
        add(JScrollPane(content).apply { border = null }, BorderLayout.CENTER)
    }

    /**
     * Purely informative tab. Its text sets out what the module checks and what it does not, and
     * nothing in it reacts to archive state.
     */
    private fun scopePanel() = panel().apply {
        val value = "DESCARGA Y CONSERVACIÓN\n\n" +
            "• Descarga cada tarjeta de conductor como máximo cada 28 días de actividad registrada y la memoria de cada " +
            "vehículo como máximo cada 90 días (Reglamento UE 581/2010). Programa las descargas antes de que venza el plazo; " +
            "importar un fichero aquí no reinicia ese plazo.\n" +
            "• La tarjeta de empresa permite acceder al aparato del vehículo; no contiene las horas de todos los conductores. " +
            "Conserva los originales y una copia protegida fuera de este PC.\n\n" +
            "QUÉ ESTÁ COMPROBANDO ESTE MÓDULO\n\n" +
            "• Integridad de archivo: comparación SHA-256 con la copia local, y lectura de nuevo del ZIP creado.\n" +
            "• Inventario: originales de conductor y vehículo, nombres, procedencia, fecha de archivo y extremos de actividad cuando se interpretan.\n" +
            "• Conservación: exportación sin regenerar datos; copias y restauración sin sobrescribir.\n\n" +
            "QUÉ NO ESTÁ ACREDITADO\n\n" +
            "• Firma y certificados: la revisión técnica local está disponible por original bajo demanda; no se ejecuta automáticamente al importar ni al crear ZIP. No comprueba revocación ni acredita cobertura completa. SHA-256 solo " +
            "comprueba integridad de la copia local.\n" +
            "• Periodo completo: no se demuestra que estén todos los días exigidos. La fecha de importación no es una nueva descarga.\n" +
            "• Lectura PC/SC: la lectura directa sigue haciendo copias de consulta; no actualiza EF Card_Download.\n" +
            "• Memoria del autocar: este módulo importa el archivo del equipo de descarga, no conecta con el vehículo ni usa una tarjeta de empresa para una descarga remota.\n" +
            "• Servidor: no se ha configurado ni implementado almacenamiento central en esta entrega.\n\n" +
            "PARA EL CIERRE DE PRODUCCIÓN\n\n" +
            "Este archivo se guarda en el ordenador y no tiene sincronización ni copia de seguridad en un servidor. " +
            "Para completar la validación de la descarga hacen falta pruebas con el modelo de lector y el equipo " +
            "del autocar utilizados, y la comprobación completa de los originales y sus firmas.\n\n" +
            "Mantén el procedimiento habitual para las descargas reglamentarias. Un ZIP exportado no equivale a una " +
            "certificación ni reemplaza la revisión del requerimiento de inspección."
        JScrollPane(text(value, 26)).apply { border = null }.also { add(it, BorderLayout.CENTER) }
    }

    /**
     * Rebuilds the visible rows from originals using the search text and the type choice, then
     * drops selections that no longer exist in the archive.
     */
    private fun refreshFilter() {
        val q = query.text.trim(); val selected = type.selectedItem
        tableModel.rows = originals.filter {
            (q.isBlank() || "${it.displayName} ${it.sourceName} ${it.hash}".contains(q, true)) &&
                when (selected) {
                    "Conductores" -> it.type.startsWith("Tarjeta del conductor")
                    "Vehículos" -> it.type.startsWith("Unidad del vehículo")
                    "Pendientes" -> it.recoveryNeeded
                    else -> true
                }
        }
        // Retains against all originals, not just visible rows. A selected vehicle stays selected
        // while the "Conductores" filter hides it, and is dropped only once a new listing no
        // longer contains its hash.
        selectedHashes.retainAll(originals.map { it.hash }.toSet())
        tableModel.fireTableDataChanged(); updateControls()
    }

    /**
     * Recomputes every control's state from busy, the flags, the selection and the stored reports.
     * Call it after any change to these, on the event thread.
     */
    internal fun updateControls() {
        // The general pass must run first. The lines below then narrow specific buttons, for
        // example export needs at least one selected hash and backup needs a non-empty archive.
        controls.forEach { it.isEnabled = !busy }
        stopImport.isEnabled = busy && importing && !importCancel.get()
        stopImport.isVisible = busy && importing
        stopReview.isEnabled = busy && reviewing && !reviewCancel.get()
        stopReview.isVisible = busy && reviewing
        importReportButton?.isEnabled = !busy && lastImport != null
        technicalReviewButton?.isEnabled = !busy && selectedHashes.isNotEmpty()
        technicalReportButton?.isEnabled = !busy && lastTechnicalReview != null
        exportButton?.isEnabled = !busy && selectedHashes.isNotEmpty()
        inspectionButton?.isEnabled = !busy && selectedHashes.isNotEmpty()
        backupButton?.isEnabled = !busy && originals.isNotEmpty()
        auditButton?.isEnabled = !busy && originals.isNotEmpty()
        query.isEnabled = !busy; type.isEnabled = !busy; table.isEnabled = !busy
        countLabel.text =
            "${tableModel.rows.size} visibles / ${originals.size} originales · " +
                "${selectedHashes.size} seleccionados · Firma: revisión bajo demanda"
    }

    /**
     * Replaces the whole status text and scrolls it back to the top, so long multi-line reports
     * start at their first line.
     */
    internal fun message(value: String) { status.text = value; status.caretPosition = 0 }

    /**
     * Safe to call from a worker thread because the update is posted to the event thread. The
     * maximum is at least 1, so a total of 0 still gives a valid bar.
     */
    internal fun progressAt(done: Int, total: Int) {
        SwingUtilities.invokeLater {
            progress.isIndeterminate = false
            progress.maximum = maxOf(1, total)
            progress.value = done
            progress.string = "$done / $total"
        }
    }

    /**
     * Central runner for long operations. It marks the window busy, runs action on a SwingWorker
     * thread, then on the event thread clears the flags, resets the progress bar and passes the
     * result to success. When busy is already set, the call does nothing at all.
     */
    private fun <T> task(label: String, action: () -> T, success: (T) -> Unit) {
        if (busy) return
        busy = true; updateControls(); message(label)
        progress.isIndeterminate = true; progress.string = label
        object : SwingWorker<T, Unit>() {
            override fun doInBackground(): T = action()
            /**
             * busy is cleared before success runs. That is what lets a success handler start a
             * follow-up task, as importFiles and restoreBackup do.
             */
            override fun done() {
                busy = false
                // Import and review modes only last for the running operation.
                importing = false
                reviewing = false
                updateControls()
                this@TachographArchiveWindow.progress.isIndeterminate = false
                this@TachographArchiveWindow.progress.value = 0
                this@TachographArchiveWindow.progress.string = "Esperando"
                // Failures in action reach the user as the message of the underlying cause.
                // Interruption restores the thread's interrupt flag before reporting.
                try { success(get()) } catch (e: ExecutionException) {
                    val error = e.cause ?: e
                    message(error.message ?: "La operación se detuvo sin completarse.")
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    message("La operación fue interrumpida.")
                } catch (e: CancellationException) {
                    message("La operación fue cancelada.")
                }
            }
        }.execute()
    }

    /**
     * Shows a single-file open or save chooser limited to one extension and returns null on
     * cancel. The file name is only suggested, and the user can still change it.
     */
    private fun choose(title: String, save: Boolean, extension: String, suggested: String = ""): File? {
        val chooser = JFileChooser(TachographDesktopFiles.initialDirectory())
        chooser.dialogTitle = title
        chooser.fileSelectionMode = JFileChooser.FILES_ONLY
        chooser.fileFilter = FileNameExtensionFilter("Archivos .$extension", extension)
        if (suggested.isNotBlank()) chooser.selectedFile = File(suggested)
        val result = if (save) chooser.showSaveDialog(this) else chooser.showOpenDialog(this)
        if (result != JFileChooser.APPROVE_OPTION) return null
        val file = chooser.selectedFile
        // On save a missing extension is appended, so "informe" becomes "informe.txt". The check
        // ignores case, so "INFORME.TXT" is kept as typed. Open mode returns the chosen file
        // unchanged.
        return if (save && !file.name.endsWith(".$extension", ignoreCase = true)) {
            File(file.parentFile, "${file.name}.$extension")
        } else file
    }

    /**
     * Progress callback for import discovery and import, posted to the event thread. A total of 0
     * shows an indeterminate bar with only the phase name.
     */
    internal fun bulkProgress(value: TachoBulkProgress) {
        SwingUtilities.invokeLater {
            progress.isIndeterminate = value.total == 0
            progress.maximum = maxOf(1, value.total)
            progress.value = value.done
            progress.string = value.phase + if (value.total > 0) " · ${value.done} / ${value.total}" else ""
            // Once a stop has been requested, per-file messages are suppressed, so the
            // "Deteniendo…" notice stays visible.
            if (!importCancel.get()) message(value.current.ifBlank { value.phase })
        }
    }

    /**
     * Two-step import. A first task discovers candidate files, a modal dialog asks for
     * confirmation, and a second task imports the plan and relists the archive.
     */
    private fun importFiles(folder: Boolean) {
        val selected = if (folder) {
            listOfNotNull(TachographDesktopFiles.chooseOriginalFolder())
        } else {
            TachographDesktopFiles.chooseOriginals()
        }
        if (selected.isEmpty()) return
        // The flags are set right before task reads them in updateControls. That way the stop
        // button appears for the discovery phase too.
        importCancel.set(false); importing = true
        task("Buscando originales y subcarpetas", {
            TachographBulkImport.discover(
                archive, selected, importCancel, ImportBulkProgress(this)
            )
        }) { plan ->
            if (plan.cancelled) {
                message("Búsqueda detenida. No se ha importado ningún original.")
                return@task
            }
            if (!confirmImportPlan(plan)) {
                message("Importación cancelada. No se ha modificado el archivo local.")
                return@task
            }
            // done() of the discovery task has already cleared importing and may have seen the
            // cancel flag set. Both are reset so the import phase gets its own stop button.
            importCancel.set(false); importing = true
            task("Importando originales", {
                val result = TachographBulkImport.importPlan(
                    archive, plan, importCancel, ReportBulkProgress(this)
                )
                // Relisting is wrapped in runCatching, so a listing failure after a finished
                // import still shows the import report, with a warning line added.
                result to runCatching { archive.list() }
            }) { (report, listResult) ->
                lastImport = report
                listResult.onSuccess { originals = it }
                refreshFilter()
                val warning = listResult.exceptionOrNull()
                    ?.let { "\nNo se ha podido actualizar la lista del archivo: ${it.message}" }.orEmpty()
                val discover = report.scanIssues.joinToString("\n") { "${it.fileName}: ${it.reason}" }
                // Only failed and not-processed records are listed in the status. Saved and
                // duplicate ones appear in the saved lot report.
                val pending = report.records
                    .filter {
                        it.status == TachoBulkStatus.FAILED ||
                            it.status == TachoBulkStatus.NOT_PROCESSED
                    }
                    .joinToString("\n") { "${it.status.label} · ${it.path}: ${it.detail}" }
                message(
                    report.summary() + warning + "\n\n$discover\n$pending\n" +
                        "Guarda el informe del lote para ver el resultado de cada original y su huella."
                )
            }
        }
    }

    /**
     * Modal review of the discovered plan. Import is allowed only when the plan says it can import
     * and the user ticks the authorisation box. Closing the dialog or pressing Cancel returns
     * false.
     */
    private fun confirmImportPlan(plan: TachoImportPlan): Boolean {
        var approved = false
        val dialog = JDialog(this, "Revisar lote antes de importar", true)
        val body = JPanel(BorderLayout(8, 8)).apply {
            border = EmptyBorder(14, 14, 14, 14); background = Color.WHITE
            add(text(plan.summary(), 9), BorderLayout.NORTH)
            val list = buildString {
                plan.issues.forEach { append("NO REVISADO · ${it.fileName}\n${it.reason}\n\n") }
                plan.files.forEach { append("${it.file.absolutePath}\n") }
                if (plan.files.isEmpty()) append(
                    "No hay originales compatibles. Elige la carpeta de descargas del equipo o exporta primero los originales."
                )
            }
            add(JScrollPane(JTextArea(list, 10, 70).apply {
                isEditable = false; lineWrap = true; wrapStyleWord = true; caretPosition = 0
            }), BorderLayout.CENTER)
        }
        val confirm = JCheckBox(
            "Todos pertenecen a la empresa ${plan.companyId} y tengo autorización para archivarlos."
        )
        // When canImport is false, the checkbox cannot be ticked and submit stays disabled.
        confirm.isEnabled = plan.canImport
        val submit = JButton("Importar ${plan.files.size} originales")
        submit.isEnabled = false
        submit.addActionListener { approved = true; dialog.dispose() }
        // The button state is recalculated on every toggle, so unticking the box disables import
        // again.
        confirm.addActionListener { submit.isEnabled = plan.canImport && confirm.isSelected }
        body.add(JPanel(BorderLayout()).apply {
            add(confirm, BorderLayout.NORTH)
            add(row().apply {
                add(submit)
                add(JButton("Cancelar").apply { addActionListener { dialog.dispose() } })
            }, BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)
        dialog.contentPane = body
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        dialog.pack()
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        dialog.setSize(min(760, screen.width), min(680, screen.height))
        dialog.setLocationRelativeTo(this)
        // setVisible blocks here because the dialog is modal. approved is read only after the
        // dialog has been disposed by one of its buttons or by closing it.
        dialog.isVisible = true
        return approved
    }

    /**
     * Does nothing if no import has finished in this session. The suggested name holds the company
     * id and the current epoch second.
     */
    private fun saveImportReport() {
        val report = lastImport ?: return
        val file = choose(
            "Guardar informe del lote", true, "txt",
            "RentaTec-importacion-${archive.companyId}-${Instant.now().epochSecond}.txt"
        ) ?: return
        task("Guardando informe del lote", { TachographBulkImport.exportReport(report, file) }) {
            message(
                "Informe guardado: ${file.absolutePath}\n" +
                    "Incluye guardados, duplicados, incidencias y pendientes. " +
                    "Contiene datos personales de esta empresa."
            )
        }
    }

    /**
     * Runs the archive audit as a task. The message lists how many originals match their SHA-256,
     * how many have pending metadata and each failure, and states that signatures are not covered.
     */
    private fun audit() = task("Comprobando originales", {
        TachographPackages.audit(archive, AuditProgress(this))
    }) { report ->
        message(
            "${report.intact} / ${report.total} originales con SHA-256 coincidente · " +
                "${report.metadataPending} con metadatos pendientes · " +
                "${report.failures.size} errores.\n" +
                report.failures.joinToString("\n") { "${it.fileName}: ${it.reason}" } +
                "\nEsta comprobación no verifica firmas digitales ni demuestra cobertura completa."
        )
    }

    /**
     * Collapses a technical report into one of four labels. NOT_AVAILABLE and FAILED pass through,
     * and COMPLETED is split by authentication result. Any COMPLETED status other than
     * VERIFIED_ALL or PARTIAL counts as FAILED.
     */
    internal fun technicalCategory(report: TachoTechnicalReport): String =
        when (report.status) {
            TachoTechnicalStatus.NOT_AVAILABLE -> "NOT_AVAILABLE"
            TachoTechnicalStatus.FAILED -> "FAILED"
            TachoTechnicalStatus.COMPLETED ->
                when (report.authenticationStatus) {
                    TachoTechnicalAuthenticationStatus.VERIFIED_ALL ->
                        "VERIFIED_ALL"
                    TachoTechnicalAuthenticationStatus.PARTIAL ->
                        "PARTIAL"
                    else -> "FAILED"
                }
        }

    /**
     * Reviews the selected originals one by one on a worker thread and keeps every result,
     * including failures, so the report can be saved later. The selection is copied first, so
     * later checkbox changes do not affect the run.
     */
    private fun reviewSelection() {
        val selection = selectedHashes.toSet()
        val items = originals.filter { it.hash in selection }
        if (items.isEmpty()) {
            message("Selecciona al menos un original para la revisión técnica.")
            return
        }
        reviewCancel.set(false); reviewing = true
        task("Revisando técnicamente ${items.size} originales", {
            val reviewed = mutableListOf<Pair<TachoArchiveItem, TachoTechnicalReport>>()
            for ((index, item) in items.withIndex()) {
                // Cancellation is checked only before each original. Results for originals already
                // reviewed are kept, and the report is marked as stopped.
                if (reviewCancel.get()) break
                val report = try {
                    TachographTechnicalReview.review(archive.read(item.hash))
                } catch (e: CancellationException) {
                    return@task reviewed
                } catch (e: Exception) {
                    TachoTechnicalReport(
                        TachoTechnicalStatus.FAILED,
                        "No se pudo leer o revisar este original: ${e.message ?: e.javaClass.simpleName}",
                    )
                }
                reviewed += item to report
                // Reports item-level progress from the worker. progressAt posts the update to the
                // event thread.
                progressAt(index + 1, items.size)
            }
            reviewed
        }) { reviewed ->
            lastTechnicalReview = reviewed
            lastTechnicalReviewAt = Instant.now()
            lastTechnicalReviewRequested = items.size
            lastTechnicalReviewStopped = reviewCancel.get()
            // The lookups below use the same labels that technicalCategory returns, and a missing
            // key is shown as 0.
            val counts = ReviewGrouping(reviewed, this).eachCount()
            val parsed = reviewed.count {
                it.second.parseStatus == TachoTechnicalParseStatus.PARSED
            }
            val parseFailed = reviewed.count {
                it.second.parseStatus == TachoTechnicalParseStatus.FAILED
            }
            // Whatever is neither PARSED nor FAILED counts as not parsed. For example, 10 reviewed
            // with 6 parsed and 1 failed gives 3.
            val parseNotPerformed = reviewed.size - parsed - parseFailed
            val ending = if (reviewCancel.get()) "detenida" else "terminada"
            message(
                "Revisión local $ending: ${reviewed.size} / ${items.size} originales. " +
                    "Firmas: VERIFIED_ALL ${counts["VERIFIED_ALL"] ?: 0}, PARTIAL ${counts["PARTIAL"] ?: 0}, " +
                    "FAILED o sin acreditar ${counts["FAILED"] ?: 0}, NOT_AVAILABLE ${counts["NOT_AVAILABLE"] ?: 0}. " +
                    "Estructura: PARSED $parsed, FAILED $parseFailed, NOT_PARSED $parseNotPerformed " +
                    "(independiente del resultado de firma).\n" +
                    "Guarda el informe para ver cada hash. No se comprueba revocación, cobertura del periodo " +
                    "ni cumplimiento legal; la revisión no bloquea la entrega de originales."
            )
            // Called again because lastTechnicalReview is now set. This enables the save-report
            // button, which the updateControls call in done() ran too early to see.
            updateControls()
        }
    }

    /**
     * Collapses each run of CR, LF or tab into one space and cuts the result to 500 characters, so
     * every field stays on its own line in the text report.
     */
    private fun String.oneLine(): String = replace(Regex("[\\r\\n\\t]+"), " ").take(500)

    /**
     * Formats the last review as UTF-8 text on a worker thread. It writes a header with account,
     * company, time and interruption state, then one block per reviewed original.
     */
    private fun saveTechnicalReport() {
        val reviewed = lastTechnicalReview ?: return
        val file = choose(
            "Guardar informe de revisión técnica", true, "txt",
            "RentaTec-revision-tecnica-${archive.companyId}-${Instant.now().epochSecond}.txt"
        ) ?: return
        task("Guardando informe técnico", {
            StringBuilder().apply {
                appendLine("RENTATEC · REVISIÓN TÉCNICA LOCAL DEL TACÓGRAFO")
                appendLine(
                    "Cuenta ${archive.accountId} · Empresa ${archive.companyId} · " +
                        "Revisión ${lastTechnicalReviewAt ?: "fecha no registrada"}"
                )
                appendLine(
                    "Originales seleccionados: $lastTechnicalReviewRequested · " +
                        "revisados: ${reviewed.size} · interrumpida: ${if (lastTechnicalReviewStopped) "sí" else "no"}."
                )
                appendLine("Revisión individual bajo demanda; no se ejecuta al importar ni al preparar ZIP.")
                appendLine("VERIFIED_ALL/PARTIAL/FAILED describen la firma, no el parseo de actividad. FAILED también incluye ausencia de firma acreditada o error de herramienta, no equivale siempre a firma inválida.")
                appendLine("El parseo de estructura se informa por separado. No se comprueban revocación, vigencia, cobertura del periodo ni cumplimiento legal.")
                appendLine()
                reviewed.forEach { (item, report) ->
                    appendLine("SHA-256 ${item.hash} · ${item.sourceName.oneLine()} · ${item.displayName.oneLine()}")
                    appendLine("Tipo archivado: ${item.type.oneLine()}")
                    appendLine(
                        "Firma: ${technicalCategory(report)} · detalle: ${report.authenticationStatus} · " +
                            "bloques firmados ${report.signedRecords}, verificados ${report.verifiedRecords}, " +
                            "fallidos ${report.failedRecords}, no verificados ${report.unverifiedRecords}"
                    )
                    appendLine(
                        "Estructura: ${report.parseStatus} · tipo: ${report.fileType.oneLine()} · " +
                            "motor: ${report.engine.oneLine()}"
                    )
                    appendLine("Resultado: ${report.message.oneLine()}")
                    if (report.parseError.isNotBlank()) appendLine("Error de estructura: ${report.parseError.oneLine()}")
                    if (report.authenticationError.isNotBlank()) {
                        appendLine("Error de firma: ${report.authenticationError.oneLine()}")
                    }
                    appendLine()
                }
            }.toString().let { file.writeText(it, Charsets.UTF_8) }
        }) {
            message(
                "Informe técnico guardado: ${file.absolutePath}\n" +
                    "Contiene hashes y datos de esta empresa. La revisión no acredita revocación ni cobertura completa."
            )
        }
    }

    /**
     * Asks for an optional reference period, then a ZIP target, then builds the package from the
     * selected hashes as a task. Cancelling either dialog stops before any file is written.
     */
    private fun exportSelected() {
        val selection = selectedHashes.toSet()
        val from = JTextField(12); val until = JTextField(12)
        val body = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(JLabel("Se incluirán ${selection.size} originales seleccionados, sin modificar sus bytes."))
            add(JLabel("Periodo solicitado (opcional, AAAA-MM-DD): no filtra ni acredita cobertura."))
            add(row().apply { add(JLabel("Desde")); add(from); add(JLabel("Hasta")); add(until) })
            add(JLabel("El ZIP no revisa firmas automáticamente. Revisa cada original si procede. ZIP sin cifrar."))
        }
        val confirmed = JOptionPane.showConfirmDialog(
            this, body, "Preparar entrega de originales", JOptionPane.OK_CANCEL_OPTION
        ) == JOptionPane.OK_OPTION
        if (!confirmed) return
        // The period is checked before choosing a file. Any exception from building it cancels the
        // export and appends its message to the hint.
        val period = try {
            TachoReferencePeriod(from.text.trim(), until.text.trim())
        } catch (e: Exception) {
            message("Periodo no válido: usa AAAA-MM-DD en las dos fechas o deja ambas vacías. ${e.message}")
            return
        }
        val file = choose(
            "Guardar selección de originales", true, "zip",
            "RentaTec-originales-${archive.companyId}-${Instant.now().epochSecond}.zip"
        ) ?: return
        task("Creando y verificando ZIP", {
            TachographPackages.create(
                archive, selection, file, TachoPackageKind.INSPECTION_EXPORT, period, ExportProgress(this)
            )
        }) { record ->
            message(
                "ZIP creado y releído: ${record.records.size} originales sin cambios.\n" +
                    file.absolutePath + "\nIncluye inventario y huellas. La revisión técnica de firma es individual y bajo demanda; este ZIP no comprueba revocación ni cobertura del periodo. No se ha subido al servidor."
            )
        }
    }

    /**
     * Relists the archive first, so the selection and the coverage numbers are judged against what
     * is on disk now, not against a possibly stale table.
     */
    private fun exportForInspection() {
        task("Comprobando originales de esta empresa antes de preparar ZIP", {
            archive.list()
        }) { current ->
            originals = current; refreshFilter()
            val selection = selectedHashes.toSet()
            val selectedItems = current.filter { it.hash in selection }
            if (selectedItems.isEmpty()) {
                message("No hay originales seleccionados vigentes. Actualiza la selección y vuelve a intentarlo.")
                return@task
            }
            val selectedCards = selectedItems.count { it.type.startsWith("Tarjeta del conductor") }
            val selectedUnits = selectedItems.count { it.type.startsWith("Unidad del vehículo") }
            // Originals that match neither type prefix are counted separately and named in the
            // summary as not yet identified.
            val selectedOther = selectedItems.size - selectedCards - selectedUnits
            // Coverage is partial when anything is left out or a filter is active. For example, 12
            // originals with 9 selected gives 3 excluded and requires the acknowledgement box.
            val excluded = current.size - selectedItems.size
            val filterNarrowedView = query.text.trim().isNotEmpty() || type.selectedItem != "Todos"
            val hasPartialCoverage = excluded > 0 || filterNarrowedView
            val confirmation = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                border = EmptyBorder(10, 10, 10, 10)
                add(text(
                    "ENTREGA A SEDE · EMPRESA ${archive.companyId}\n" +
                        "Seleccionados: ${selectedItems.size} originales · $selectedCards de conductor · " +
                        "$selectedUnits de vehículo" +
                        (if (selectedOther > 0) " · $selectedOther de tipo pendiente de identificar" else "") +
                        ".\n" +
                        "Quedan FUERA $excluded de los ${current.size} originales de esta empresa en este PC.\n" +
                        (if (filterNarrowedView) {
                            "Hay un filtro de búsqueda o tipo activo; «Seleccionar visibles» no incluye los ocultos.\n"
                        } else {
                            ""
                        }) +
                        "Se crearán ZIP separados de conductores y vehículos, solo con TGDs en la raíz y hasta " +
                        "10 MB por ZIP. Se exige un nombre original identificable. No se envía nada a la Administración.", 9
                ))
                val acknowledge = JCheckBox(
                    if (excluded > 0) {
                        "He revisado los $excluded originales excluidos y acepto preparar una entrega parcial."
                    } else {
                        "He revisado el filtro activo y confirmo que no deja originales fuera."
                    }
                ).apply {
                    isVisible = hasPartialCoverage
                    foreground = Color(150, 45, 35)
                }
                // The checkbox is added only for partial coverage. When it is present, it is the
                // second child of the panel, after the summary text.
                if (hasPartialCoverage) add(acknowledge)
                add(text(
                    "La revisión técnica de firmas se hace por original y solo bajo demanda; preparar estos ZIP no la ejecuta. No se comprueba revocación ni cobertura del periodo. Revisa el informe antes de presentar.", 4
                ))
            }
            val accepted = JOptionPane.showConfirmDialog(
                this,
                confirmation,
                "Comprobar alcance antes de la entrega",
                JOptionPane.OK_CANCEL_OPTION,
                if (hasPartialCoverage) JOptionPane.WARNING_MESSAGE else JOptionPane.QUESTION_MESSAGE
            ) == JOptionPane.OK_OPTION
            if (!accepted) return@task
            // getComponent(1) is read only when hasPartialCoverage is true, which is exactly when
            // the checkbox sits at index 1. Pressing OK without ticking it cancels the delivery.
            if (hasPartialCoverage &&
                !(confirmation.getComponent(1) as JCheckBox).isSelected
            ) {
                message("Entrega cancelada: marca la confirmación tras revisar el alcance, o selecciona todos los originales.")
                return@task
            }
            prepareInspection(selection)
        }
    }

    /**
     * Chooses a parent folder, then creates the delivery as a task in a new subfolder named from
     * the company id and the current epoch second.
     */
    private fun prepareInspection(selection: Set<String>) {
        val chooser = JFileChooser(TachographDesktopFiles.initialDirectory())
        chooser.dialogTitle = "Elige dónde crear la carpeta de entrega"
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.isAcceptAllFileFilterUsed = false
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        val directory = File(
            chooser.selectedFile,
            "RentaTec-sede-${archive.companyId}-${Instant.now().epochSecond}"
        )
        task("Preparando y comprobando ZIP para la sede", {
            TachographInspectionExport.create(
                archive, selection, directory, PrepareProgress(this)
            )
        }) { result ->
            message(
                "${result.originals} originales preparados en ${result.archives.size} ZIP.\n" +
                    "${result.directory.absolutePath}\n" +
                    "Abre INFORME_NO_ADJUNTAR_EN_ZIP.txt y revisa firmas, periodo y requerimiento antes " +
                    "de presentar los ZIP. No se han enviado a la sede."
            )
        }
    }

    /**
     * Full backup of this account and company. The hash set comes from a fresh archive.list()
     * inside the worker, so it covers the archive as stored, not the filtered table or the
     * selection.
     */
    private fun backup() {
        val file = choose(
            "Guardar copia en una unidad separada y protegida", true, "zip",
            "RentaTec-copia-${archive.companyId}-${Instant.now().epochSecond}.zip"
        ) ?: return
        task("Creando y comprobando copia completa", {
            TachographPackages.create(
                archive, archive.list().map { it.hash }.toSet(), file, TachoPackageKind.BACKUP,
                progress = BackupProgress(this)
            )
        }) { record ->
            message(
                "Copia verificada: ${record.records.size} originales de esta cuenta y empresa.\n" +
                    file.absolutePath + "\n" +
                    "Conserva el ZIP en una unidad separada del PC. No está cifrado y no es una copia de todo el ERP."
            )
        }
    }

    /**
     * Checks a package against this account and company without restoring anything. The message
     * reports the record count and package kind.
     */
    private fun verifyBackup() {
        val file = choose("Comprobar un paquete RentaTec", false, "zip") ?: return
        task(
            "Comprobando paquete",
            { TachographPackages.verify(file, archive.accountId, archive.companyId) }
        ) { report ->
            message(
                "Paquete íntegro respecto a su inventario: ${report.records.size} originales · " +
                    "${report.kind}.\nNingún archivo ha sido restaurado. Las firmas y la autenticidad " +
                    "del paquete no están acreditadas por esta comprobación."
            )
        }
    }

    /**
     * Restore runs as chained tasks: verify the package, accept only BACKUP packages, ask for
     * confirmation, then restore and relist. No existing original is changed before the user
     * confirms.
     */
    private fun restoreBackup() {
        val file = choose("Seleccionar copia completa RentaTec de esta empresa", false, "zip") ?: return
        task("Revisando la copia antes de confirmar", {
            TachographPackages.verify(file, archive.accountId, archive.companyId)
        }) { report ->
            if (report.kind != TachoPackageKind.BACKUP) {
                message("Selecciona una copia completa BACKUP; un paquete de entrega no se restaura desde esta acción.")
                return@task
            }
            val confirmed = JOptionPane.showConfirmDialog(
                this,
                "Restaurar ${report.records.size} originales a la cuenta ${archive.accountId}, empresa ${archive.companyId}.\n" +
                    "No se borra lo existente ni se duplican archivos. Se vuelven a comprobar antes de restaurar.",
                "Confirmar restauración", JOptionPane.OK_CANCEL_OPTION
            ) == JOptionPane.OK_OPTION
            if (!confirmed) {
                message("Restauración cancelada. No se ha modificado el archivo.")
                return@task
            }
            // Restore and relist run in one worker. If the listing throws, the whole task reports
            // that error instead of the restore counts.
            task("Restaurando copia comprobada", {
                TachographPackages.restore(archive, file, RestoreProgress(this)) to archive.list()
            }) { (result, list) ->
                originals = list
                refreshFilter()
                message(
                    "Restauración terminada: ${result.restored} originales añadidos, " +
                        "${result.duplicates} ya existentes, ${result.metadataPending} con metadatos pendientes.\n" +
                        "Se han conservado las fechas de archivo y la procedencia. " +
                        "No se declara una nueva descarga del tacógrafo."
                )
            }
        }
    }

    /**
     * Table model over the filtered rows. Column 0 reads and writes selectedHashes, and the other
     * columns are derived text for display.
     */
    private inner class ArchiveTableModel : AbstractTableModel() {
        var rows: List<TachoArchiveItem> = emptyList()

        override fun getRowCount() = rows.size
        override fun getColumnCount() = 5
        override fun getColumnName(column: Int): String = listOf(
            "ZIP", "Titular / referencia", "Archivo de origen", "Archivado en PC", "Tipo / revisión"
        )[column]
        /**
         * Returning Boolean for column 0 makes JTable render and edit it as a checkbox.
         */
        override fun getColumnClass(columnIndex: Int) =
            if (columnIndex == 0) java.lang.Boolean::class.java else String::class.java
        override fun isCellEditable(rowIndex: Int, columnIndex: Int) =
            columnIndex == 0 && !busy

        /**
         * Edits are ignored while busy or outside column 0. A tick adds the row's hash and an
         * untick removes it, then updateControls refreshes buttons and the counter.
         */
        override fun setValueAt(value: Any?, rowIndex: Int, columnIndex: Int) {
            if (busy || columnIndex != 0) return
            val hash = rows[rowIndex].hash
            if (value == true) selectedHashes += hash else selectedHashes -= hash
            fireTableCellUpdated(rowIndex, columnIndex)
            updateControls()
        }

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val row = rows[rowIndex]
            return when (columnIndex) {
                0 -> row.hash in selectedHashes
                1 -> row.displayName.ifBlank { "Sin titular interpretado" }
                2 -> row.sourceName
                // archivedAt is parsed as an ISO instant and shown in local time, for example
                // 14/03/2024 09:05. Any value that does not parse is shown as "Pendiente".
                3 -> runCatching {
                    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.parse(row.archivedAt))
                }.getOrDefault("Pendiente")
                else -> when {
                    // The checks run in order, so pending metadata wins over type. The vehicle
                    // test here matches any type starting with "Unidad", which is broader than the
                    // filter prefix.
                    row.recoveryNeeded -> "Revisar metadatos"
                    row.type.startsWith("Unidad") -> "Vehículo · sin analizar"
                    row.type.startsWith("Tarjeta del conductor") -> "Conductor · sin verificar"
                    else -> "Tipo sin reconocer"
                }
            }
        }
    }
}
