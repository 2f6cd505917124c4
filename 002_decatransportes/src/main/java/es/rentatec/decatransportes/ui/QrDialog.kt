/*
 * Shows a dialog that turns a URL into a QR code and draws it cell by cell on a Canvas, with usage
 * hints, a button that saves it as a PNG and a button that opens the URL. Sizes come from the
 * current dialog viewport. Height thresholds set the scroll body height, QR size, corners and
 * paddings. Width thresholds set the dialog width, the button padding and whether the step cards
 * sit in a row or a column. The QR matrix and the save-message state are remembered per URL, so a
 * new URL encodes again and clears any earlier message. The save button writes its result into
 * that state, which makes the status banner appear.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import es.rentatec.decatransportes.util.DesktopFiles

@Composable fun QrDialog(title:String, url:String, onDismiss:()->Unit){
    // Asking for a 1x1 size makes ZXing return the matrix at its natural size, one bit per module
    // plus its quiet-zone margin. The Canvas below scales it up. It is encoded again only when url
    // changes.
    val matrix=remember(url){QRCodeWriter().encode(url,BarcodeFormat.QR_CODE,1,1)}
    // Holds the message for the last save attempt; null means no banner. It is keyed on url, so it
    // resets when the URL changes.
    var saved by remember(url){mutableStateOf<String?>(null)}
    var saveError by remember(url){mutableStateOf(false)}
    val viewport=currentDialogViewport()
    val contentPadding=if(viewport.veryCompactHeight) 11.dp else 18.dp
    val gridPadding=if(viewport.compactHeight) 16.dp else 23.dp
    // The first matching branch wins, so the order matters: a 400dp-high viewport gets 138dp even
    // if the compact flags are also set.
    val bodyHeight=when{
        viewport.height<430.dp->138.dp
        viewport.veryCompactHeight->185.dp
        viewport.compactHeight->320.dp
        else->535.dp
    }
    val qrSize=when{
        viewport.height<430.dp->180.dp
        viewport.veryCompactHeight->220.dp
        viewport.compactHeight->275.dp
        else->348.dp
    }
    // Above 340dp of height the dialog leaves a 22dp margin. Below that it may take the whole
    // height.
    val dialogMaxHeight=if(viewport.height>340.dp)viewport.height-22.dp else viewport.height
    val dialogMinWidth=if(viewport.width<660.dp)300.dp else 600.dp
    // coerceAtLeast keeps the max at or above the min, so widthIn never gets max below min.
    // Examples: width 300dp gives min 300 and max 282, raised to 300. Width 700dp gives min 600
    // and max 682. Width 900dp gives a max of 760.
    val responsiveMaxWidth=(if(viewport.width<780.dp)viewport.width-18.dp else 760.dp).coerceAtLeast(dialogMinWidth)
    AlertDialog(
        onDismissRequest=onDismiss,
        shape=RoundedCornerShape(if(viewport.compactHeight)20.dp else 30.dp),
        containerColor=Color(0xFFFCFDFE),
        modifier=Modifier.widthIn(min=dialogMinWidth,max=responsiveMaxWidth).heightIn(max=dialogMaxHeight),
        title={
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(if(viewport.compactHeight)15.dp else 20.dp)).background(Brush.horizontalGradient(listOf(brandNavy,Color(0xFF0A3557)))).padding(contentPadding)){
                Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){
                    val badgeCorner=if(viewport.veryCompactHeight)11.dp else 15.dp
                    // Square "QR" badge whose size, corners and font shrink on very compact
                    // heights.
                    Box(Modifier.size(if(viewport.veryCompactHeight)38.dp else 50.dp).clip(RoundedCornerShape(badgeCorner)).background(Color.White.copy(alpha=.1f)).border(1.dp,Color.White.copy(alpha=.12f),RoundedCornerShape(badgeCorner)),contentAlignment=Alignment.Center){
                        Text("QR",color=Color.White,fontWeight=FontWeight.ExtraBold,fontSize=if(viewport.veryCompactHeight)12.sp else 15.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)){
                        // The overline and the subtitle are dropped on very compact heights to
                        // save vertical space.
                        if(!viewport.veryCompactHeight){
                            Text("DOCUMENTO DIGITAL",color=brandCyan,fontSize=9.sp,fontWeight=FontWeight.ExtraBold,letterSpacing=1.sp)
                            Spacer(Modifier.height(2.dp))
                        }
                        Text(title,color=Color.White,fontWeight=FontWeight.ExtraBold,fontSize=if(viewport.compactHeight)17.sp else 21.sp,maxLines=1)
                        if(!viewport.veryCompactHeight) Text("Acceso directo al PDF oficial del documento",color=Color(0xFFB8CAD8),fontSize=11.sp)
                    }
                    // The "PDF móvil" pill is shown only when the height is not compact.
                    if(!viewport.compactHeight){
                        Surface(shape=RoundedCornerShape(999.dp),color=Color(0xFF123C5D),border=BorderStroke(1.dp,Color.White.copy(alpha=.1f))){
                            Text("PDF móvil",Modifier.padding(horizontal=10.dp,vertical=6.dp),color=Color.White,fontSize=10.sp,fontWeight=FontWeight.Bold)
                        }
                    }
                }
            }
        },
        text={
            DialogScrollArea(bodyHeight,Modifier,true){
                // The compact text tells the user to scroll, because the smaller body height may
                // cut off the QR and the options.
                GuidanceCard("Cómo utilizar este QR",if(viewport.compactHeight) "Escanéalo para abrir el PDF. Desplázate con la barra azul para ver el QR completo y las opciones disponibles." else "El conductor puede escanearlo desde el móvil para abrir el PDF. También puedes guardarlo como imagen y enviarlo por WhatsApp, correo o adjuntarlo a la documentación interna.",Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth(),contentAlignment=Alignment.Center){
                    Surface(Modifier.size(qrSize),shape=RoundedCornerShape(if(viewport.compactHeight)18.dp else 24.dp),color=Color.White,border=BorderStroke(1.dp,borderSoft),shadowElevation=5.dp){
                        Box(Modifier.fillMaxSize().padding(gridPadding),contentAlignment=Alignment.Center){
                            // Cell width and height are computed separately, so a non-square
                            // Canvas still fills both axes. Example: 300px across 29 modules gives
                            // cells of about 10.34px. The extra .15f lets neighbouring rects
                            // overlap slightly, so fractional pixel edges don't leave thin gaps
                            // between black modules.
                            Canvas(Modifier.fillMaxSize()){val cell=size.width/matrix.width;val cellY=size.height/matrix.height;for(y in 0 until matrix.height)for(x in 0 until matrix.width)if(matrix.get(x,y))drawRect(Color.Black,Offset(x*cell,y*cellY),Size(cell+.15f,cellY+.15f))}
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // At 620dp or wider the three steps share one row with equal weights. Narrower
                // viewports stack them at full width.
                if(viewport.width>=620.dp){
                    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){
                        MiniGuide("1","Escanear","Abre el PDF desde cualquier móvil",Modifier.weight(1f))
                        MiniGuide("2","Guardar","Genera una imagen PNG en Descargas",Modifier.weight(1f))
                        MiniGuide("3","Compartir","Envía el QR o abre directamente el PDF",Modifier.weight(1f))
                    }
                } else {
                    Column(Modifier.fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
                        MiniGuide("1","Escanear","Abre el PDF desde cualquier móvil",Modifier.fillMaxWidth())
                        MiniGuide("2","Guardar","Genera una imagen PNG en Descargas",Modifier.fillMaxWidth())
                        MiniGuide("3","Compartir","Envía el QR o abre directamente el PDF",Modifier.fillMaxWidth())
                    }
                }
                // The banner appears only after a save attempt has set a non-blank message.
                if(!saved.isNullOrBlank()){
                    Spacer(Modifier.height(13.dp))
                    // Red text and dot for a failed save, green for a successful one. The
                    // background switches the same way.
                    val c=if(saveError)Color(0xFFB42318)else Color(0xFF147A4B)
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(if(saveError)softRed else softGreen).border(1.dp,c.copy(alpha=.12f),RoundedCornerShape(13.dp)).padding(13.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.Start){
                        Box(Modifier.size(8.dp).clip(RoundedCornerShape(50)).background(c))
                        Spacer(Modifier.width(9.dp))
                        // saved is non-null here because of the isNullOrBlank check above.
                        Text(saved!!,color=c,fontWeight=FontWeight.SemiBold,style=MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(4.dp))
            }
        },
        dismissButton={TextButton(onClick=onDismiss){DialogButtonText("Cerrar")}},
        confirmButton={
            Row(Modifier,horizontalArrangement=Arrangement.spacedBy(9.dp),verticalAlignment=Alignment.Top){
                // Very compact heights get shorter buttons and tighter vertical padding.
                val buttonHeight=if(viewport.veryCompactHeight)40.dp else 47.dp
                val buttonPadding=if(viewport.veryCompactHeight)7.dp else 12.dp
                // Each " · " in the title becomes "-" to form the PNG file name. On success the
                // banner names the returned file's name. On failure it shows the exception
                // message, or a fixed fallback text when there is none.
                OutlinedButton(
                    onClick={runCatching{DesktopFiles.saveQrPng(url,"${title.replace(" · ","-")}.png")}.onSuccess{saveError=false;saved="QR guardado en Descargas: ${it.name}"}.onFailure{saveError=true;saved=it.message?:"No se pudo guardar el QR."}},
                    modifier=Modifier.heightIn(min=buttonHeight),
                    shape=RoundedCornerShape(13.dp),
                    border=BorderStroke(1.dp,borderSoft),
                    contentPadding=PaddingValues(horizontal=if(viewport.width<520.dp)10.dp else 16.dp,vertical=if(viewport.veryCompactHeight)7.dp else 10.dp)
                ){DialogButtonText("Guardar PNG")}
                // Hands the same URL that was encoded to DesktopFiles.openUrl. It has no status
                // feedback here.
                Button(onClick={DesktopFiles.openUrl(url)},modifier=Modifier.heightIn(min=buttonHeight),shape=RoundedCornerShape(13.dp),contentPadding=PaddingValues(horizontal=if(viewport.width<520.dp)10.dp else 20.dp,vertical=buttonPadding)){DialogButtonText("Abrir PDF")}
            }
        }
    )
}

/**
 * Numbered step card: a small tinted chip with the number, a bold title and muted text beneath.
 * The caller's modifier sets its width, either a weight in a row or full width in a column.
 */
@Composable private fun MiniGuide(number:String,title:String,text:String,modifier:Modifier=Modifier){
    Surface(modifier=modifier,shape=RoundedCornerShape(14.dp),color=Color.White,border=BorderStroke(1.dp,borderSoft)){
        Column(Modifier.padding(12.dp)){
            Surface(shape=RoundedCornerShape(9.dp),color=softBlue){
                Text(number,Modifier.padding(horizontal=8.dp,vertical=5.dp),color=brandBlue,fontSize=9.sp,fontWeight=FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(8.dp))
            Text(title,color=brandNavy,fontWeight=FontWeight.ExtraBold,fontSize=11.sp)
            Spacer(Modifier.height(2.dp))
            // The 13sp line height keeps the 9.5sp description readable when it wraps in a narrow
            // card.
            Text(text,color=textMuted,fontSize=9.5.sp,lineHeight=13.sp)
        }
    }
}

/** The label of a dialog button. */
@Composable private fun DialogButtonText(text:String){ Text(text,fontSize=13.sp,fontWeight=FontWeight.Bold,maxLines=1) }
